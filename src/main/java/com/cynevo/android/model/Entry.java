/*
 * Article carrying a list of updates plus counts of total and read updates; getSection places it
 * in a sectioned list according to whether unread updates remain.
 */
package com.cynevo.android.model;

import com.willowtreeapps.android.shared.lv.Sectionable;

import java.util.ArrayList;

public class Entry extends Article implements Sectionable {
    public int numUpdates;
    public int updatesRead;
    public String initialTitle;
    public String excerpt;
    public ArrayList<Update> updates;

    {
        updates = new ArrayList<>();
    }

    @Override
    public String getSection() {
        // For example, numUpdates 5 with updatesRead 3 gives "new updates", and 3 with 3 gives
        // "following".
        if (numUpdates > updatesRead) {
            return "new updates";
        }
        else {
            return "following";
        }
    }

    /**
     * Returns the update with the given id, or else the last update; with an empty list the get
     * call throws, because the index is -1.
     */
    public Update getUpdate(int id) {
        for (Update u : updates) {
            if (u.id == id) {
                return u;
            }
        }
        return updates.get(updates.size() - 1);
    }
}
