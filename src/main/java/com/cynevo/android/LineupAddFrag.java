/*
 * Lets the user pick teams, blogs (communities) or sports items for a lineup, walking from a
 * category list to the matching list and keeping pending additions and removals until Done or
 * Cancel. Every list lives in one inflated layout, and only visibility changes move between
 * screens, while currentState records which screen the shared Done and Cancel listener acts on.
 * Tapping a row toggles its checkbox, flips the model's inLineup flag and moves the item between a
 * to-add and a to-remove list. Done writes those lists through the SQLManager singleton and goes
 * back; Cancel reloads from the database, clears the lists and returns one screen up.
 */
package com.cynevo.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.model.Community;
import com.cynevo.android.model.DisplayGroup;
import com.cynevo.android.model.DisplayItem;
import com.cynevo.android.model.DisplayLeague;
import com.cynevo.android.model.League;
import com.cynevo.android.model.Team;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.Util;
import com.cynevo.android.widget.SBNTextView;
import com.willowtreeapps.android.shared.lv.AmazingListView;
import com.willowtreeapps.android.shared.lv.FilterAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LineupAddFrag extends Fragment {

	SQLManager sql;
	
	/**
	 * Each pair below holds the pending changes for one screen; a tap moves an item out of one
	 * list of its pair and into the other, so after any number of toggles an item sits only in the
	 * list matching its last state.
	 */
	ArrayList<Team> teamsToRemove = new ArrayList<Team>();
	ArrayList<Team> teamsToAdd = new ArrayList<Team>();
	ArrayList<DisplayItem> itemsToRemove = new ArrayList<DisplayItem>();
	ArrayList<DisplayItem> itemsToAdd = new ArrayList<DisplayItem>();
	ArrayList<Community> communitiesToRemove = new ArrayList<Community>();
	ArrayList<Community> communitiesToAdd = new ArrayList<Community>();
	
	BlogAdapter blogAdapter;
	
	AmazingListView teamListView;
	ListView leagueListView, sportsListView, categoryListView, blogsListView;
	
	
	ArrayList<League> leagues;
	ArrayList<DisplayItem> displayItems;
	ArrayList<Community> communities;
	
	Button doneButton;
	Button cancelButton;
	View searchContainer;
	View buttonContainer;
	EditText searchField;
	TextWatcher filterWatcher;
	
	InputMethodManager inputMgr;
	
	/**
	 * Rows are told apart by comparing these exact strings in the category click handler, so
	 * renaming an entry here also needs the matching equals check changed.
	 */
	private static final String[] categories = {"Teams", "Blogs", "Sports"};
	/**
	 * Screen ids held in currentState; only TEAMS, SPORTS and BLOGS have Done or Cancel handling,
	 * as the button bar is shown only on those screens.
	 */
	private static final int CATEGORIES = 0;
	private static final int LEAGUES = 1;
	private static final int TEAMS = 2;
	private static final int BLOGS = 3;
	private static final int SPORTS = 4;
	
	private int currentState = CATEGORIES;
	
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.lineupaddfrag, container, false);
		
		doneButton = (Button) v.findViewById(R.id.lineup_add_done_button);
		cancelButton = (Button) v.findViewById(R.id.lineup_add_cancel_button);
		
		searchContainer = v.findViewById(R.id.search_container);
		buttonContainer = v.findViewById(R.id.lineup_button_container);
		
		searchField = (EditText) v.findViewById(R.id.search_field);
		searchField.clearFocus();
		// The watcher reads the blogAdapter field on every change rather than capturing an
		// adapter, so it keeps filtering the new adapter that Cancel on the blogs screen installs.
		filterWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				blogAdapter.filter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		};
		searchField.addTextChangedListener(filterWatcher);
		
		inputMgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

		categoryListView = (ListView) v.findViewById(R.id.lineup_list_category);
		categoryListView.setAdapter(new StringAdapter(categories));
		// This listener uses leagueListView, blogsListView and sportsListView, which are assigned
		// further down; that works because no click can arrive before onCreateView has returned.
		categoryListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				String picked = (String) categoryListView.getAdapter().getItem(position);
				
				// Hide the category list
				categoryListView.setVisibility(View.GONE);
				
				if (picked.equals("Teams")) {
					// Show the leagues list
					leagueListView.setVisibility(View.VISIBLE);
					currentState = LEAGUES;
				}
				
				if (picked.equals("Blogs")) {
					// Show the blogs list
					blogsListView.setVisibility(View.VISIBLE);
					
					buttonContainer.setVisibility(View.VISIBLE);
					searchContainer.setVisibility(View.VISIBLE);
					currentState = BLOGS;
				}
				
				if (picked.equals("Sports")) {
					// Show the sports list
					sportsListView.setAdapter(new DisplayItemAdapter(displayItems));
					sportsListView.setVisibility(View.VISIBLE);
					buttonContainer.setVisibility(View.VISIBLE);
					currentState = SPORTS;
				}
			}
		});
		categoryListView.setVisibility(View.VISIBLE);
		
		leagueListView = (ListView) v.findViewById(R.id.lineup_list_leagues);
		sql = SQLManager.getInstance();
		leagues = sql.getLeagues();
		// Names are copied in the same order as leagues, so a row position in the league list is
		// also the index into leagues used by the click handler below.
		String[] leagueNames = new String[leagues.size()];
		for (int i=0; i< leagueNames.length; i++) {
			leagueNames[i] = leagues.get(i).name;
		}
		leagueListView.setAdapter(new StringAdapter(leagueNames));
		leagueListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				final League picked = leagues.get(position);
				final TeamAdapter adapter = new TeamAdapter();
				// Sorts the league's own team list in place, so the order persists on that League
				// object. For example, division orders 1 and 2 give 1 - 2 = -1 and the first team
				// comes first; equal orders fall back to comparing names.
				Collections.sort(picked.teams, new Comparator<Team>() {
					@Override
					public int compare(Team t1, Team t2) {
						// division order then name
						return t1.divisionOrder == t2.divisionOrder ? 
								t1.name.compareTo(t2.name) : t1.divisionOrder - t2.divisionOrder;
					}
				});
				adapter.setData(picked.teams);
				teamListView.setAdapter(adapter);
				leagueListView.setVisibility(View.INVISIBLE);
				teamListView.setVisibility(View.VISIBLE);
				buttonContainer.setVisibility(View.VISIBLE);
				currentState = TEAMS;
			}
		});
		
		teamListView = (AmazingListView)v.findViewById(R.id.lineup_list_teams);
		teamListView.setPinnedHeaderView(inflater.inflate(R.layout.lineup_pinned_header, teamListView, false));
		// Starts with an empty adapter; the real team data is set when a league is picked.
		teamListView.setAdapter(new TeamAdapter());
		teamListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The checkbox is toggled by hand on row tap and its new state decides which
				// pending list gets the team. Checking then unchecking a team leaves it in
				// teamsToRemove, not in neither list.
				CheckBox c = (CheckBox) view.findViewById(R.id.lineup_check_item_checkbox);
				c.toggle();
				Team t = (Team) adapterView.getAdapter().getItem(position);
				if (c.isChecked()) {
					if (teamsToRemove.contains(t)) teamsToRemove.remove(t);
					teamsToAdd.add(t);
				} else {
					if (teamsToAdd.contains(t)) teamsToAdd.remove(t);
					teamsToRemove.add(t);
				}
				// Setting the flag on the model keeps the checkbox right when the row view is
				// recycled, because getAmazingView binds it from inLineup.
				t.inLineup = c.isChecked();
			}
		});
		
		sportsListView = (ListView) v.findViewById(R.id.lineup_list_sports);
		ArrayList<DisplayLeague> displayLeagues = sql.getDisplayLeagues();
		
		// Flatten the leagues and their groups into one list
		displayItems = flattenDisplayLeagues(displayLeagues);
		
		sportsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				CheckBox c = (CheckBox) view.findViewById(R.id.lineup_check_item_checkbox);
				c.toggle();
				// Reads the item through the list's current adapter, which is replaced on each
				// Sports visit.
				DisplayItem d = (DisplayItem) sportsListView.getAdapter().getItem(position);
				if (c.isChecked()) {
					if (itemsToRemove.contains(d)) itemsToRemove.remove(d);
					itemsToAdd.add(d);
				} else {
					if (itemsToAdd.contains(d)) itemsToAdd.remove(d);
					itemsToRemove.add(d);
				}
				d.inLineup = c.isChecked();
			}
		});
		
		blogsListView = (ListView) v.findViewById(R.id.lineup_list_blogs);
		communities = sql.getCommunities();
		Collections.sort(communities);
		blogAdapter = new BlogAdapter(communities);
		blogsListView.setAdapter(blogAdapter);
		blogsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				CheckBox c = (CheckBox) view.findViewById(R.id.lineup_check_item_checkbox);
				c.toggle();
				Community co = (Community) adapterView.getAdapter().getItem(position);
				if (c.isChecked()) {
					if (communitiesToRemove.contains(co)) communitiesToRemove.remove(co);
					communitiesToAdd.add(co);
				} else {
					if (communitiesToAdd.contains(co)) communitiesToAdd.remove(co);
					communitiesToRemove.add(co);
				}
				co.inLineup = c.isChecked();
			}
		});
		
		blogsListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard when the blog list is touched; returning false leaves the
				// touch for the list to scroll and handle clicks.
				inputMgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				return false;
			}
		});
		
		// Only the category list starts visible; the search bar and buttons appear later, when a
		// screen that uses them is entered.
		searchContainer.setVisibility(View.GONE);
		buttonContainer.setVisibility(View.GONE);
		
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == doneButton) {
					
					// Each state check below acts only on the lists of that screen; pending
					// changes from other screens are left untouched.
					if (currentState == TEAMS) {
						// The arrays are sized to match the lists, so toArray fills and returns
						// them directly.
						Team[] adding = new Team[teamsToAdd.size()];
						Team[] removing = new Team[teamsToRemove.size()];
						
						sql.changeTeamsLineupStatus(true, teamsToAdd.toArray(adding));
						sql.changeTeamsLineupStatus(false, teamsToRemove.toArray(removing));
						
						teamsToAdd.clear();
						teamsToRemove.clear();
					}
					
					if (currentState == SPORTS) {
						for (DisplayItem d : itemsToAdd) {
							// flattenDisplayLeagues adds only DisplayLeague and DisplayGroup
							// objects, so any item that is not a group is cast to DisplayLeague.
							if (d instanceof DisplayGroup) {
								sql.changeDisplayGroupsLineupStatus(true, (DisplayGroup)d);
							} else {
								sql.changeDisplayLeaguesLineupStatus(true, (DisplayLeague)d);
							}
						}
						
						for (DisplayItem d : itemsToRemove) {
							if (d instanceof DisplayGroup) {
								sql.changeDisplayGroupsLineupStatus(false, (DisplayGroup)d);
							} else {
								sql.changeDisplayLeaguesLineupStatus(false, (DisplayLeague)d);
							}
						}
						
						itemsToAdd.clear();
						itemsToRemove.clear();
						
					}
					
					if (currentState == BLOGS) {
						Community[] adding = new Community[communitiesToAdd.size()];
						Community[] removing = new Community[communitiesToRemove.size()];
						
						sql.changeCommunitiesLineupStatus(true, communitiesToAdd.toArray(adding));
						sql.changeCommunitiesLineupStatus(false, communitiesToRemove.toArray(removing));
						
						communitiesToAdd.clear();
						communitiesToRemove.clear();
						
						inputMgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
					}
					
					// Leaves the fragment after any Done, whatever the state; back navigation is
					// handed to the host activity.
					getActivity().onBackPressed();
				}
				
				if (view == cancelButton) {
					
					if (currentState == TEAMS) {
						// Re-reads leagues from the database instead of keeping the list whose
						// teams were toggled, and drops the pending changes.
						leagues = sql.getLeagues();
						teamsToAdd.clear();
						teamsToRemove.clear();
						teamListView.setVisibility(View.GONE);
						leagueListView.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.GONE);
						currentState = LEAGUES;
					}
					
					// These checks run in sequence, but the TEAMS branch sets LEAGUES, which no
					// later check matches, and the SPORTS branch sets CATEGORIES, which the BLOGS
					// check does not match, so at most one branch runs per tap.
					if (currentState == SPORTS ) {
						// Reloads the items so toggled inLineup flags are not shown on the next
						// visit, and drops the pending changes.
						displayItems = flattenDisplayLeagues(sql.getDisplayLeagues());
						itemsToAdd.clear();
						itemsToRemove.clear();
						sportsListView.setVisibility(View.GONE);
						categoryListView.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.GONE);
						currentState = CATEGORIES;
					}
					
					if (currentState == BLOGS) {
						// A fresh, sorted list and a new adapter replace the old ones, so toggled
						// flags and any search filter are dropped.
						communities = sql.getCommunities();
						Collections.sort(communities);
						communitiesToAdd.clear();
						communitiesToRemove.clear();
						blogAdapter = new BlogAdapter(communities);
						blogsListView.setAdapter(blogAdapter);
						blogsListView.setVisibility(View.GONE);
						
						searchContainer.setVisibility(View.GONE);
						buttonContainer.setVisibility(View.GONE);
						categoryListView.setVisibility(View.VISIBLE);
						currentState = CATEGORIES;
						
						inputMgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
					}
				}
				
				// Runs for both buttons so the search field gives up focus after either tap.
				searchField.clearFocus();
			}
		};
		
		// Runs the button's own touch handling, which still fires the click listener, then returns
		// true so the touch is reported as consumed.
		View.OnTouchListener interceptor = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.onTouchEvent(event);
				return true;
			}}
		;
		
		doneButton.setOnClickListener(buttonListener);
		doneButton.setOnTouchListener(interceptor);
		cancelButton.setOnClickListener(buttonListener);
		cancelButton.setOnTouchListener(interceptor);
		
		return v;
	}

	/**
	 * Puts every league whose display flag is set and every group whose display flag is set into
	 * one list; a group is added even if its league is not. The result is then sorted by
	 * DisplayItem's natural order, so the final order follows that ordering and not the
	 * league-then-group nesting.
	 */
	private ArrayList<DisplayItem> flattenDisplayLeagues(
			ArrayList<DisplayLeague> leagues) {
		ArrayList<DisplayItem> ret = new ArrayList<DisplayItem>();
		for (DisplayLeague l : leagues) {
			if(l.display) ret.add(l);
			for (DisplayGroup g : l.displayGroups) {
				if(g.display) ret.add(g);
			}
		}
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Plain text rows; the item id is just the row position.
	 */
	private class StringAdapter extends BaseAdapter {
		String[] items;
		public StringAdapter(String[] items) {
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.length;
		}
		@Override
		public String getItem(int pos) {
			return items[pos];
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Inflates only when no recycled view is passed, then always rebinds the text, so a
			// reused row never shows an old label.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.text_list_item, null);
			}
			SBNTextView tv = (SBNTextView) view.findViewById(R.id.text_list_item_text);
			tv.setText(getItem(position));
			
			return view;
		}
	}
	
	/**
	 * Backs the sports list; it holds the given list itself, so inLineup flags changed on those
	 * items show on the next rebind.
	 */
	private class DisplayItemAdapter extends BaseAdapter {
		ArrayList<DisplayItem> items;
		public DisplayItemAdapter(ArrayList<DisplayItem> items) {
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public DisplayItem getItem(int pos) {
			return items.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.lineup_check_item, null);
			}
			DisplayItem d = getItem(position);
			TextView tv = (TextView) view.findViewById(R.id.lineup_check_item_name);
			tv.setText(d.name);
			CheckBox c = (CheckBox) view.findViewById(R.id.lineup_check_item_checkbox);
			// The checkbox is set from the model on every bind, which keeps recycled rows in step
			// with the toggles made in the click handler.
			c.setChecked(d.inLineup);
			return view;
		}
	}
	
	/**
	 * Keeps the full community list and a second list for display; count, items and row views all
	 * come from the filtered list.
	 */
	private class BlogAdapter extends BaseAdapter {
		ArrayList<Community> communities;
		ArrayList<Community> filtered;
		Util.Predicate<Community> filter;
		CharSequence filterSeq;
		
		public BlogAdapter(ArrayList<Community> communities) {
			this.communities = communities;
			// The filtered list starts as a shallow copy holding every community, so all rows show
			// before any search text is typed.
			this.filtered = (ArrayList<Community>) communities.clone();
			this.filter = new Util.Predicate<Community>() {
				@Override
				public boolean apply(Community c) {
					// Matches when the lowercased name or subtitle contains the query; a null
					// subtitle is skipped. An empty query matches every community, since any
					// string contains the empty string.
					return c.name.toLowerCase().contains(filterSeq)
							|| (c.lineupSubtitle != null && c.lineupSubtitle.toLowerCase().contains(filterSeq));
				}
			};
		}
		public void filter(CharSequence s) {
			// filterSeq is set here before Util.filter applies the predicate, which reads it.
			filterSeq = s.toString().toLowerCase();
			Util.filter(communities, filtered, false, filter);

			// notify
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return filtered.size();
		}
		@Override
		public Community getItem(int position) {
			return filtered.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.lineup_check_item_subtitle, null);
			}
			Community c = getItem(position);
			TextView tv = (TextView) view.findViewById(R.id.lineup_check_item_name);
			tv.setText(c.name);
			TextView sub = (TextView) view.findViewById(R.id.lineup_check_item_subtitle);
			// Visibility is set in both branches because a recycled row may come from a community
			// whose subtitle state differs.
			if (c.lineupSubtitle != null) {
				sub.setVisibility(View.VISIBLE);
				sub.setText(c.lineupSubtitle);
			} else {
				sub.setVisibility(View.GONE);
			}
			CheckBox b = (CheckBox) view.findViewById(R.id.lineup_check_item_checkbox);
			b.setChecked(c.inLineup);
			return view;
		}
		
	}
	
	/**
	 * Team rows with section headers and a pinned header; sections and their titles come from the
	 * FilterAdapter base class.
	 */
	private class TeamAdapter extends FilterAdapter<Team> {
		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			// When this row starts a section, the header inside the row shows the section's full
			// name in upper case; otherwise it is hidden, so recycled rows don't keep a stale
			// header.
			if (displaySectionHeader) {
				view.findViewById(R.id.lineup_pinned_header).setVisibility(View.VISIBLE);
				final TextView lSectionTitle = (TextView) view.findViewById(R.id.lineup_pinned_header);
				lSectionTitle.setText(getSectionsWithFullName()[getSectionForPosition(position)].toUpperCase());
			} else {
				view.findViewById(R.id.lineup_pinned_header).setVisibility(View.GONE);
			}
		}
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup viewGroup) {
			View res = convertView;
			if (res == null) res = getActivity().getLayoutInflater().inflate(R.layout.lineup_check_item_headered, null);
			final Team t = (Team) getItem(position);
			TextView text = (TextView) res.findViewById(R.id.lineup_check_item_name);
			text.setText(t.name);
			CheckBox c = (CheckBox) res.findViewById(R.id.lineup_check_item_checkbox);
			c.setChecked(t.inLineup);
			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView)header;
            // A position past the last row, for example 10 when getCount is 10, gets an empty
            // header instead of a section lookup.
            if(position > getCount() - 1 ) {
                lSectionHeader.setText("");
            }else{
                lSectionHeader.setText(getSectionsWithFullName()[getSectionForPosition(position)].toUpperCase());
            }
		}
	}
}
