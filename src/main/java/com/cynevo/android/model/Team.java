/*
 * Team entry for sectioned lists: it is grouped under its division display name and ordered by the
 * inherited name using case-sensitive String comparison.
 */
package com.cynevo.android.model;

import com.willowtreeapps.android.shared.lv.Sectionable;

public class Team extends LineupItem implements Sectionable,Comparable<LineupItem> {
	public String firstName;
	public String lastName;
	public String divisionForDisplay;
	public int divisionOrder;
	@Override
	public String getSection() {
		return divisionForDisplay;
	}
	@Override
	public int compareTo(LineupItem item) {
		return this.name.compareTo(item.name);
	}
}
