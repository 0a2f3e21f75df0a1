/*
 * Shows the user's lineup entries (communities, display groups, display leagues and teams) in one
 * sorted list, and opens a NewsfeedActivity for the tapped entry. onCreateView inflates the layout
 * and wires the row click handler, the get-started button and an "Add More" list footer; the
 * button and the footer both call SBNMain.addClicked, so the host activity must be an SBNMain.
 * onStart then asks SQLManager whether the lineup has any entries. If so it builds a fresh adapter
 * from the database; if not it shows the get-started panel instead. onResume logs a Flurry view
 * event each time the screen comes back.
 */
package com.cynevo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cynevo.android.model.Community;
import com.cynevo.android.model.DisplayGroup;
import com.cynevo.android.model.DisplayLeague;
import com.cynevo.android.model.LineupItem;
import com.cynevo.android.model.Team;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.widget.SBNTextView;

import java.util.ArrayList;
import java.util.Collections;

public class LineupFrag extends Fragment {

	View lineupView;
	ListView lineupList;
	View getStartedView;
	Button getStartedButton;
	View lineupListFooter;
	
	SQLManager sql;
	
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		// Shared database helper; onStart and the adapter read lineup data through it, so it must
		// be set before onStart runs.
		sql = SQLManager.getInstance();
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lineupView = inflater.inflate(R.layout.lineupfrag, container, false);
		
		lineupList = (ListView) lineupView.findViewById(R.id.lineup_list_view);
		lineupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long id) {
				// Because a footer is attached, the list wraps this adapter, and the footer's
				// position yields a null item, which the check below skips.
				LineupItem li = (LineupItem) adapterView.getAdapter().getItem(i);
				
				if (li != null) {
					Intent intent = new Intent(getActivity(), NewsfeedActivity.class);
					
					// feedId and feedType are the two extras NewsfeedActivity reads; an entry
					// matching none of the four types gets no feedType, which getInt there reads
					// as 0.
					intent.putExtra("feedId", li.id);
					
					if (li instanceof Community) {
						intent.putExtra("feedType", SQLManager.FEED_COMMUNITY);
					}
					
					else if (li instanceof DisplayGroup) {
						intent.putExtra("feedType", SQLManager.FEED_DISPLAY_GROUP);
					}
					
					else if (li instanceof DisplayLeague) {
						intent.putExtra("feedType", SQLManager.FEED_DISPLAY_LEAGUE);
					}
					
					else if (li instanceof Team) {
						intent.putExtra("feedType", SQLManager.FEED_TEAM);
					}
					
					startActivity(intent);
				}
			}
		});
		
		getStartedView = lineupView.findViewById(R.id.lineup_get_started);
		getStartedButton = (Button) getStartedView.findViewById(R.id.lineup_start_button);
		getStartedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SBNMain)getActivity()).addClicked();
			}
		});

		// footer with an "Add More" button below the lineup list
		lineupListFooter = inflater.inflate(R.layout.newsfeed_footer, null);
		lineupListFooter.findViewById(R.id.newsfeed_footer).setBackgroundResource(android.R.color.transparent);
		SBNTextView addMore = (SBNTextView)lineupListFooter.findViewById(R.id.load_more_button);
		View addButton = lineupListFooter.findViewById(R.id.footer_button);
		addMore.setText("Add More");
		addMore.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SBNMain)getActivity()).addClicked();
			}
			
		});
		// The footer is added here, before onStart sets any adapter, which older ListView versions
		// require.
		lineupList.addFooterView(lineupListFooter);
		
		return lineupView;
	}
	
	public void onStart() {
		super.onStart();
		
		// Runs on every start, so a new adapter re-reads all four lineup queries and entries
		// changed while the screen was away show on return.
		if (sql.hasItemsInLineup()) {
			lineupList.setVisibility(View.VISIBLE);
			lineupList.setAdapter(new LineupItemAdapter());
			getStartedView.setVisibility(View.GONE);
		} else {
			lineupList.setVisibility(View.GONE);
			getStartedView.setVisibility(View.VISIBLE);
		}
	}
	
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent("lineupSectionView");
	}
	
	/**
	 * Flattens the four lineup queries into one list and sorts it by LineupItem's natural
	 * ordering; Collections.sort is stable, so the add order (communities, groups, leagues, teams)
	 * only survives among items that compare equal.
	 */
	private class LineupItemAdapter extends BaseAdapter {

		ArrayList<LineupItem> items;
		
		public LineupItemAdapter() {
			items = new ArrayList<LineupItem>();
			
			//go through communities first...
			ArrayList<Community> comms = sql.getLineupCommunities();
			for (Community c : comms) {
				items.add(c);
			}
			ArrayList<DisplayGroup> dgs = sql.getLineupDisplayGroups();
			for (DisplayGroup g : dgs) {
				items.add(g);
			}
			ArrayList<DisplayLeague> dls = sql.getLineupDisplayLeagues();
			for (DisplayLeague l : dls) {
				items.add(l);
			}
			ArrayList<Team> teams = sql.getLineupTeams();
			for (Team t : teams) {
				items.add(t);
			}
			
			Collections.sort(items);
			
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public LineupItem getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Row ids are just positions; the click handler reads the item itself rather than the
			// id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			
			// Reuse a recycled row when the list offers one; only the text is reset for the new
			// position.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.text_list_item, null);
			}
			
			LineupItem l = getItem(i);
			
			TextView teamName = (TextView)view.findViewById(R.id.text_list_item_text);
			teamName.setText(l.name);
			
			return view;
		}
		
	}
}
