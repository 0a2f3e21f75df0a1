/*
 * Stand-in for the Sectionable interface of WillowTree's OAK library, which no registry serves.
 * Written from its callers in this app (Entry, FanPost, Team, Update).
 */
package com.willowtreeapps.android.shared.lv;

/** An item that belongs to a named section of a sectioned list. */
public interface Sectionable {
	String getSection();
}
