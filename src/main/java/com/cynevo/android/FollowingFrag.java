package com.cynevo.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cynevo.android.model.Entry;
import com.cynevo.android.util.SQLManager;
import com.willowtreeapps.android.shared.lv.AmazingListView;
import com.willowtreeapps.android.shared.lv.FilterAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.Duration;

public class FollowingFrag extends Fragment {

	private SQLManager sql;
	ArrayList<Entry> entries;
	LayoutInflater inflator;
	private AmazingListView followingListView;
	View view;
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		this.sql = SQLManager.getInstance();
		inflator = getActivity().getLayoutInflater();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		entries = this.sql.getFollowedEntries();
		
		view = inflater.inflate(R.layout.followingfrag, container, false);
		if(entries.size()==0) {
			view.findViewById(R.id.following_list).setVisibility(View.GONE);
			view.findViewById(R.id.following_empty).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.following_list).setVisibility(View.VISIBLE);
			view.findViewById(R.id.following_empty).setVisibility(View.GONE);
			
			followingListView = (AmazingListView) view.findViewById(R.id.following_list);
			followingListView.setPinnedHeaderView(inflater.inflate(R.layout.lineup_pinned_header, 
					followingListView, false));
			
			FollowingAdapter adapter = new FollowingAdapter();
			Collections.sort(entries, new EntryDateComparator());
			adapter.setData(entries);
			followingListView.setAdapter(adapter);
		}
		
	    return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//flurry
		FlurryAgent.logEvent("followingSectionView");
		//check if there's anything to refresh
		entries = sql.getFollowedEntries();
		if(entries.size()>0) {
			refreshList();
			view.findViewById(R.id.following_list).setVisibility(View.VISIBLE);
			view.findViewById(R.id.following_empty).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.following_list).setVisibility(View.GONE);
			view.findViewById(R.id.following_empty).setVisibility(View.VISIBLE);
		}
	}

	public void refreshList() {
		//the list is not set up yet if the view was created with nothing followed
		if(followingListView==null) {
			followingListView = (AmazingListView) view.findViewById(R.id.following_list);
			followingListView.setPinnedHeaderView(inflator.inflate(R.layout.lineup_pinned_header, 
					followingListView, false));
		}
		//Update the adapter data
		FollowingAdapter adapter = new FollowingAdapter();
		ArrayList<Entry> entries = sql.getFollowedEntries();
		Collections.sort(entries, new EntryDateComparator());
		adapter.setData(entries);
		followingListView.setAdapter(adapter);
	}
	
	private class FollowingAdapter extends FilterAdapter<Entry> {

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			if(displaySectionHeader) {
				view.findViewById(R.id.lineup_pinned_header).setVisibility(View.VISIBLE);
				TextView sectionTitle = (TextView) view.findViewById(R.id.lineup_pinned_header);
				sectionTitle.setText(getSectionsWithFullName()[getSectionForPosition(position)].toUpperCase());
			} else {
				view.findViewById(R.id.lineup_pinned_header).setVisibility(View.GONE);
			}
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView sectionTitle = (TextView) header;
			sectionTitle.setText(getSectionsWithFullName()[getSectionForPosition(position)].toUpperCase());
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup viewGroup) {
			View view = convertView;
			Entry entry = (Entry)getItem(position);

			if(view==null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.following_item, null);
			}
			view.setOnClickListener(new EntryClickListener(entry.id));
			TextView ribbon = (TextView) view.findViewById(R.id.following_item_ribbon);
			TextView title = (TextView) view.findViewById(R.id.following_item_title);
			TextView time = (TextView) view.findViewById(R.id.following_item_time);
			TextView counter = (TextView) view.findViewById(R.id.following_item_update_counter);
			
			title.setText(entry.title);
			Duration timeToLastUpdate;
			try {
				timeToLastUpdate = new Duration(new DateTime(entry.updates.get(0).publishedOn), DateTime.now());
			} catch(IndexOutOfBoundsException e) {
				timeToLastUpdate = new Duration(new DateTime(entry.publishedOn), DateTime.now());
			}
			int hrsToLastUpdate = (int) timeToLastUpdate.getStandardHours();
				if(timeToLastUpdate.getStandardMinutes() % 60 >= 30) hrsToLastUpdate++;
				time.setText(hrsToLastUpdate+" hours ago");
			
			if(entry.getSection().equals("new updates")) {
				view.setBackgroundResource(R.drawable.update_bg_white3);
				ribbon.setBackgroundResource(R.drawable.ribbon_red);
				if((entry.numUpdates-entry.updatesRead)>1) {
					ribbon.setText("New Updates");
				} else {
					ribbon.setText("New Update");
				}
				counter.setVisibility(View.VISIBLE);
				counter.setText((entry.numUpdates-entry.updatesRead)+"");
			} else {
				view.setBackgroundColor(Color.rgb(208,208,208));
				ribbon.setBackgroundResource(R.drawable.ribbon_gray);
				ribbon.setText(entry.numUpdates+" Updates");
				counter.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}
		
		private class EntryClickListener implements View.OnClickListener {

			private int entryId;
			public EntryClickListener(int id) {
				entryId = id;
			}
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EntryActivity.class);
				intent.putExtra("entryId", entryId);
				getActivity().startActivity(intent);
			}
		}
		
	}
	
	private class EntryDateComparator implements Comparator<Entry> {
		private DateTimeComparator dateComparator;
		
		public EntryDateComparator() {
			dateComparator = DateTimeComparator.getInstance();
		}
		
		@Override
		public int compare(Entry e1, Entry e2) {
			int unread1 = (e1.numUpdates-e1.updatesRead);
			int unread2 = (e2.numUpdates-e2.updatesRead);
			//if e1 unread and e2 read, e1 goes first
			if(unread1>0 && unread2==0) {
				return -1;
			//if e1 read and e2 unread, e2 goes first
			} else if(unread1==0 && unread2>0) {
				return 1;
			//else it's whatever's newest, by the entry's own date where it has no updates yet
			} else {
				String newest1 = e1.updates.isEmpty() ? e1.publishedOn : e1.updates.get(0).publishedOn;
				String newest2 = e2.updates.isEmpty() ? e2.publishedOn : e2.updates.get(0).publishedOn;
				return dateComparator.compare(new DateTime(newest2), new DateTime(newest1));
			}
		}
	}
}
