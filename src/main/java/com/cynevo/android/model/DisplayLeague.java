/*
 * Display item that holds its display groups in a list, which each instance creates empty.
 */
package com.cynevo.android.model;

import java.util.ArrayList;

public class DisplayLeague extends DisplayItem {
    public ArrayList<DisplayGroup> displayGroups;

    {
        displayGroups = new ArrayList<>();
    }
}
