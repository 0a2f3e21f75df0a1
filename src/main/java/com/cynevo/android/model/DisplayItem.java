/*
 * Abstract lineup item that adds a position and a display flag; instances sort by name using
 * case-sensitive String.compareTo.
 */
package com.cynevo.android.model;

public abstract class DisplayItem extends LineupItem implements Comparable<LineupItem> {
    public int position;
    public boolean display;

    @Override
    public int compareTo(LineupItem other) {
        return name.compareTo(other.name);
    }
}
