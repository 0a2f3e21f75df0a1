/*
 * Abstract base for lineup entries, holding an id, a name and whether the item is in the lineup.
 */
package com.cynevo.android.model;

public abstract class LineupItem implements Comparable<LineupItem> {
    public int id;
    public String name;
    public boolean inLineup;
}
