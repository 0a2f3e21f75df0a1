/*
 * Lineup item describing one community, with its domain, type, subtitle, colour string, display
 * league and group ids and names, and team ids; it sorts by name.
 */
package com.cynevo.android.model;

public class Community extends LineupItem implements Comparable<LineupItem> {
    public String domain;
    public String type;
    public String lineupSubtitle;
    public String mainBackgroundColor;
    public int displayLeagueId;
    public int displayGroupId;
    public String displayLeague;
    public String displayGroup;

    public int[] teams;

    @Override
    public int compareTo(LineupItem other) {
        return name.compareTo(other.name);
    }
}
