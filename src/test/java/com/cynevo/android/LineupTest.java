/*
 * Exercises LineupActivity in its add mode ("add" true) and its remove mode ("add" false), on data
 * stored by syncData before each test. In add mode, a tap in the category list opens the next
 * list, and taps on items only mark them as pending. The done button writes the pending items to
 * SQLManager, while cancel drops them. Remove mode lists the lineup with checkboxes, shows a toast
 * when nothing is ticked, and asks for confirmation before removing. Every outcome is checked in
 * SQLManager, not on screen.
 */
package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.model.Team;
import com.cynevo.android.util.SQLManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LineupTest extends AppTest {

	/**
	 * Set in sync() after syncData has run, and shared by the helpers of each test.
	 */
	SQLManager sql;

	@Before
	public void sync() {
		syncData();
		sql = SQLManager.getInstance();
	}

	private static LineupActivity open(boolean add) {
		Intent intent = new Intent().putExtra("add", add);
		return Robolectric.buildActivity(LineupActivity.class, intent).setup().get();
	}

	/** Clicks the row at position of a list that is on screen. */
	private static void tap(LineupActivity a, int listId, int position) {
		// getChildAt only counts rows already laid out on screen. The wait makes sure the row at
		// position exists before it is clicked; otherwise the click would be given a null view.
		waitFor("list " + listId, () -> ((ListView) a.findViewById(listId)).getChildCount() > position);
		ListView list = (ListView) a.findViewById(listId);
		// The same number is passed as the adapter position and as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void addsATeamABlogFoundBySearchAndASport() {
		LineupActivity teams = recreated(Robolectric.buildActivity(LineupActivity.class, new Intent().putExtra("add", true)).setup(),
				R.id.action_bar_container, R.id.content_container);
		// Category 0 opens the leagues, and league 0 opens its teams.
		tap(teams, R.id.lineup_list_category, 0);
		tap(teams, R.id.lineup_list_leagues, 0);
		ListView teamList = (ListView) teams.findViewById(R.id.lineup_list_teams);
		// Four rows come with pinned group headers: row 0 shows EAST and row 2 shows WEST. Tapping
		// row 2 picks the first team under WEST.
		waitFor("teams", () -> teamList.getChildCount() == 4);
		assertEquals("EAST", ((TextView) teamList.getChildAt(0).findViewById(R.id.lineup_pinned_header)).getText().toString());
		assertEquals("WEST", ((TextView) teamList.getChildAt(2).findViewById(R.id.lineup_pinned_header)).getText().toString());
		tap(teams, R.id.lineup_list_teams, 2);
		teams.findViewById(R.id.lineup_add_done_button).performClick();
		assertEquals("Pine Valley Bears", sql.getLineupTeams().get(0).name);
		// A successful done ends the activity.
		assertTrue(teams.isFinishing());

		LineupActivity blogs = open(true);
		tap(blogs, R.id.lineup_list_category, 1);
		ListView blogList = (ListView) blogs.findViewById(R.id.lineup_list_blogs);
		waitFor("all blogs", () -> blogList.getChildCount() == 4);
		((EditText) blogs.findViewById(R.id.search_field)).setText("lakeside");
		waitFor("search", () -> blogList.getChildCount() == 1);
		tap(blogs, R.id.lineup_list_blogs, 0);
		blogs.findViewById(R.id.lineup_add_done_button).performClick();
		assertEquals("Herons Nest", sql.getLineupCommunities().get(0).name);

		LineupActivity sports = open(true);
		// Category 2 is sports, and its first row is stored as "Basketball".
		tap(sports, R.id.lineup_list_category, 2);
		tap(sports, R.id.lineup_list_sports, 0);
		sports.findViewById(R.id.lineup_add_done_button).performClick();
		assertEquals("Basketball", sql.getLineupDisplayLeagues().get(0).name);
	}

	@Test
	public void cancelDropsThePendingTeamsSportsAndBlogs() {
		LineupActivity teams = open(true);
		tap(teams, R.id.lineup_list_category, 0);
		tap(teams, R.id.lineup_list_leagues, 0);
		tap(teams, R.id.lineup_list_teams, 2);
		// Cancel comes after a team was ticked. Moving to another league and pressing done must
		// then store no team.
		teams.findViewById(R.id.lineup_add_cancel_button).performClick();
		tap(teams, R.id.lineup_list_leagues, 1);
		teams.findViewById(R.id.lineup_add_done_button).performClick();
		assertEquals(0, sql.getLineupTeams().size());

		// The same cancel check for blogs (category 1) and sports (category 2), each time in a new
		// activity.
		for (int category : new int[] { 1, 2 }) {
			LineupActivity a = open(true);
			int list = category == 1 ? R.id.lineup_list_blogs : R.id.lineup_list_sports;
			tap(a, R.id.lineup_list_category, category);
			tap(a, list, 0);
			a.findViewById(R.id.lineup_add_cancel_button).performClick();
			tap(a, R.id.lineup_list_category, category);
			a.findViewById(R.id.lineup_add_done_button).performClick();
		}
		// One call checks that teams, blogs and sports all stayed out of the lineup.
		assertFalse(sql.hasItemsInLineup());
	}

	@Test
	public void removesTickedItemsAfterConfirmingAndToastsWhenNoneIsTicked() {
		// Puts one team and community 14 straight into the lineup, so the remove list starts with
		// two rows.
		Team bears = sql.getLeague(1).teams.get(2);
		sql.changeTeamsLineupStatus(true, bears);
		sql.changeCommunitiesLineupStatus(true, sql.getCommunity(14));
		ActivityController<LineupActivity> c = Robolectric.buildActivity(LineupActivity.class,
				new Intent().putExtra("add", false)).setup();
		LineupActivity remove = c.get();
		// Done with nothing ticked shows only a toast, and removes nothing.
		remove.findViewById(R.id.lineup_remove_done_button).performClick();
		assertEquals("Please select Lineup items to remove.", ShadowToast.getTextOfLatestToast());

		tap(remove, R.id.lineup_list_remove, 0);
		ListView list = (ListView) remove.findViewById(R.id.lineup_list_remove);
		// A row rebuilt with a null convertView still shows the tick, so the ticked state is kept
		// outside the row view. Row 1 stays unticked.
		View rebound = list.getAdapter().getView(0, null, list);
		assertTrue(((CheckBox) rebound.findViewById(R.id.lineup_check_item_checkbox)).isChecked());
		assertFalse(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.lineup_check_item_checkbox)).isChecked());
		// A full stop and restart must keep the tick. Done afterwards reaches the confirmation
		// dialog rather than the toast.
		c.pause().stop().restart().start().resume();
		remove.findViewById(R.id.lineup_remove_done_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to remove this lineup pick?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The removal finishes later. Communities end up empty while one team remains, so row 0
		// was the community.
		waitFor("the removal", () -> sql.getLineupCommunities().isEmpty());
		assertEquals(1, sql.getLineupTeams().size());
		assertTrue(remove.isFinishing());
	}
}
