/*
 * Stand-in for the sectioned list adapter of WillowTree's OAK library, which no registry serves.
 * Written from its callers in this app (TeamAdapter, FollowingAdapter, FanFeedAdapter): the
 * sections are the items' getSection() values in list order.
 */
package com.willowtreeapps.android.shared.lv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterAdapter<T extends Sectionable> extends BaseAdapter {

	private List<T> items = new ArrayList<T>();
	private final ArrayList<String> sections = new ArrayList<String>();
	/** Section index of each item, by position. */
	private int[] sectionOfPosition = new int[0];

	public void setData(List<T> data) {
		items = data;
		sections.clear();
		sectionOfPosition = new int[data.size()];
		for (int i = 0; i < data.size(); i++) {
			String section = data.get(i).getSection();
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(section)) {
				sections.add(section);
			}
			sectionOfPosition[i] = sections.size() - 1;
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String[] getSectionsWithFullName() {
		return sections.toArray(new String[sections.size()]);
	}

	public int getSectionForPosition(int position) {
		return sectionOfPosition[position];
	}

	/** True when the item at position opens a section. */
	boolean isSectionStart(int position) {
		return position == 0 || sectionOfPosition[position] != sectionOfPosition[position - 1];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position, isSectionStart(position));
		return view;
	}

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract void configurePinnedHeader(View header, int position, int alpha);
}
