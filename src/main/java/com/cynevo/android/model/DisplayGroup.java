/*
 * Display item that adds nothing to DisplayItem's position and display flag.
 */
package com.cynevo.android.model;

public class DisplayGroup extends DisplayItem {
}
