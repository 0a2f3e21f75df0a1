/*
 * Draws the three-tab strip, tracks the selected tab in currTab and tells the host activity, which
 * must implement TabSelectedListener, when the selection changes. It also shows a pip with the
 * number of followed entries that have unread updates, refreshed on start and whenever
 * SBNApplication.BROADCAST_ACTION arrives while the fragment is resumed.
 */
package com.cynevo.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynevo.android.model.Entry;
import com.cynevo.android.util.SQLManager;

import java.util.ArrayList;

public class TabsFrag extends Fragment {
	
	public interface TabSelectedListener {
		public void newsfeedSelected();
		public void lineupSelected();
		public void followingSelected();
	}
	
	/**
	 * Values held in currTab; SBNMain checks for LINEUP.
	 */
	public static final int NEWSFEED = 0;
	public static final int LINEUP = 1;
	public static final int FOLLOWING = 2;
	
	View tabContainer;
	View newsfeedButton;
	View lineupButton;
	View followingButton;
	
	public int currTab;
	
	TextView updatesPip;
	
	TabSelectedListener tabListener;
		
	private BroadcastReceiver br = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateFollowingPip();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// TabSelectedListener.
		tabListener = (TabSelectedListener) activity;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		updateFollowingPip();
	}
	
	@Override
	public void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SBNApplication.BROADCAST_ACTION);
		// Paired with the unregister in onPause, so the receiver only runs while the fragment is
		// resumed.
		getActivity().registerReceiver(br, filter);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		getActivity().unregisterReceiver(br);
		super.onPause();
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tabContainer = inflater.inflate(R.layout.tabsfrag, container, false);
		newsfeedButton = tabContainer.findViewById(R.id.newsfeed_button);
		newsfeedButton.setSelected(true);
		lineupButton = tabContainer.findViewById(R.id.lineup_button);
		followingButton = tabContainer.findViewById(R.id.following_button);
		updatesPip = (TextView) followingButton.findViewById(R.id.following_button_pip);
		
		// Every new view starts on the newsfeed tab, matching the button selected above.
		currTab = NEWSFEED;
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the tab that is already current does nothing, so the host is not asked
				// to re-add the same content.
				if (v == newsfeedButton && currTab != NEWSFEED) {
					newsfeedButton.setSelected(true);
					lineupButton.setSelected(false);
					followingButton.setSelected(false);
					tabListener.newsfeedSelected();
					currTab = NEWSFEED;
				}
				if (v == lineupButton && currTab != LINEUP) {
					newsfeedButton.setSelected(false);
					lineupButton.setSelected(true);
					followingButton.setSelected(false);
					tabListener.lineupSelected();
					currTab = LINEUP;
				}
				if (v == followingButton && currTab != FOLLOWING) {
					newsfeedButton.setSelected(false);
					lineupButton.setSelected(false);
					followingButton.setSelected(true);
					tabListener.followingSelected();
					currTab = FOLLOWING;
				}
			}
		};
		
		newsfeedButton.setOnClickListener(listener);
		lineupButton.setOnClickListener(listener);
		followingButton.setOnClickListener(listener);
		
		return tabContainer;
	}
	
	public void updateFollowingPip() {
		// Reads followed entries from SQL on the calling thread; updatesPip must exist, so
		// onCreateView has to have run first.
		SQLManager sql = SQLManager.getInstance();
		ArrayList<Entry> following =  sql.getFollowedEntries();
		int count = 0;
		for (Entry e : following) {
			// Counts entries, not updates: followed entries with (numUpdates, updatesRead) of
			// (5,3), (2,2) and (1,0) give 2.
			if (e.numUpdates > e.updatesRead) {
				count++;
			}
		}
		if (count < 1) {
			// INVISIBLE rather than GONE keeps the pip's space in the layout.
			updatesPip.setVisibility(View.INVISIBLE);
		} else {
			updatesPip.setVisibility(View.VISIBLE);
			updatesPip.setText(Integer.toString(count));
		}
	}
}
