/*
 * Lets the user tick lineup entries and remove them from the lineup in one go. The list shows the
 * same sorted entries as the lineup screen, each with a checkbox. A row tap toggles the box and
 * adds the entry to toRemove or drops it, and getView redraws each box from toRemove so recycled
 * rows show the right state. The done button refuses an empty selection with a toast. Otherwise it
 * asks for confirmation, and on OK it clears the lineup flag of each ticked entry through
 * SQLManager, empties the selection and goes back. Cancel goes back without changes.
 */
package com.cynevo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynevo.android.model.Community;
import com.cynevo.android.model.DisplayGroup;
import com.cynevo.android.model.DisplayLeague;
import com.cynevo.android.model.LineupItem;
import com.cynevo.android.model.Team;
import com.cynevo.android.util.SQLManager;

import java.util.ArrayList;
import java.util.Collections;

public class LineupRemoveFrag extends Fragment {

	SQLManager sql;

	View removeContainer;
	ListView removeList;
	Button removeButton;
	View buttonContainer;
	Button cancelButton;
	
	/**
	 * Entries ticked for removal. The list is made once, in onCreate, so the ticks stay while the
	 * screen is stopped and started again.
	 */
	ArrayList<LineupItem> toRemove;
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		sql = SQLManager.getInstance();
		toRemove = new ArrayList<LineupItem>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		removeContainer = inflater.inflate(R.layout.lineupremovefrag, container, false);
		
		removeList = (ListView) removeContainer.findViewById(R.id.lineup_list_remove);
		// No header or footer is added to this list, so getAdapter in the click handler returns
		// this adapter unwrapped and the cast there holds.
		removeList.setAdapter(new LineupItemAdapter());
		removeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				LineupItem li = ((LineupItemAdapter)adapterView.getAdapter()).getItem(i);
				
				CheckBox c = (CheckBox)view.findViewById(R.id.lineup_check_item_checkbox);
				// The box on the tapped row is toggled first, and its new state then decides
				// whether the entry joins or leaves toRemove; getView ticks a box only for entries
				// already in toRemove, so a fresh tick adds an entry that was not yet there.
				c.toggle();
				
				if (c.isChecked()) {
					toRemove.add(li);
				} else if (toRemove.contains(li)) {
					toRemove.remove(li);
				}
			}
			
		});
		
		buttonContainer = removeContainer.findViewById(R.id.lineup_remove_button_container);
		
		removeButton = (Button) removeContainer.findViewById(R.id.lineup_remove_done_button);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toRemove.isEmpty()) {
					Toast.makeText(getActivity(), "Please select Lineup items to remove.", Toast.LENGTH_SHORT).show();
				} else {
					//ensure the user really wants to remove their lineup picks
					final AlertDialog warning = new AlertDialog.Builder(getActivity()).create();
					
					// The wording follows the count: one entry gives "this lineup pick?", two or
					// more give "these lineup picks?".
					String teams = (toRemove.size() > 1) ? "these lineup picks?" : "this lineup pick?";
					warning.setTitle("Remove Lineup Pick");
					warning.setMessage("Are you sure you want to remove " + teams);
					warning.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each entry is tested against all four types with separate ifs, and
							// the matching SQLManager call sets that entry's lineup status to
							// false.
							for (LineupItem l : toRemove) {
								if (l instanceof Team) {
									sql.changeTeamsLineupStatus(false, (Team)l);
								}
								if (l instanceof Community) {
									sql.changeCommunitiesLineupStatus(false, (Community)l);
								}
								if (l instanceof DisplayGroup) {
									sql.changeDisplayGroupsLineupStatus(false, (DisplayGroup)l);
								}
								if (l instanceof DisplayLeague) {
									sql.changeDisplayLeaguesLineupStatus(false, (DisplayLeague)l);
								}
							}
							// Clear the selection so a later visit starts with no ticks, then
							// leave through the back path, as Cancel does.
							toRemove.clear();
							warning.dismiss();
							getActivity().onBackPressed();
						}
						
					});
					// Cancel only closes the dialog; toRemove and the ticked boxes are kept, so
					// the user can adjust the selection and try again.
					warning.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							warning.dismiss();
						}
						
					});
					
					warning.show();
				}
			}
			
		});
		
		cancelButton = (Button) removeContainer.findViewById(R.id.lineup_remove_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		return removeContainer;
	}
	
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

			// The same assembly and sort as the lineup screen's adapter, so rows appear in the
			// same order on both screens.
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
			// Ids are positions; the click handler and the removal code work with the items
			// themselves.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.lineup_check_item_square, null);
			}

			LineupItem l = getItem(i);

			TextView teamName = (TextView)view.findViewById(R.id.lineup_check_item_name);
			teamName.setText(l.name);
			
			CheckBox c = (CheckBox) view.findViewById(R.id.lineup_check_item_checkbox);
			// A row shows ticked exactly when its entry is ticked for removal.
			c.setChecked(toRemove.contains(l));
			return view;
		}
	}
}
