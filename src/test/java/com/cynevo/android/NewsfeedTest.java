/*
 * Covers the main newsfeed screen SBNMain and the NewsfeedActivity opened from the lineup, using
 * data served while the tests run. The tests page the feed through its footer and turn the screen
 * with a configuration change. They refresh the feed by tapping and by pulling on the header,
 * follow a stream through its star button, and open a lineup blog and its fan posts. Screen
 * changes inside SBNMain, such as the lineup and following lists, happen in the same activity, so
 * the tests wait for those views to appear or disappear.
 */
package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.model.Community;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NewsfeedTest extends AppTest {

	/**
	 * Feed lists wrap their adapter in a HeaderViewListAdapter, so this counts only entries and
	 * leaves out the refresh header and the load-more footer.
	 */
	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void mainFeedShowsServerRowsAndLoadsMoreAndKeepsOneOfEachPartWhenTurned() {
		ActivityController<SBNMain> controller = openMainFeed();
		SBNMain main = controller.get();
		ListView feed = (ListView) main.findViewById(R.id.newsfeed_list);
		// The first page has 10 rows. The footer then loads 4 more, making 14, and hides its
		// button because there is nothing left to load.
		waitFor("rows", () -> rows(feed) == 10);
		rowWithText(feed, R.id.newsfeed_item_title, "Gulls vs. Rams: live updates");
		main.findViewById(R.id.footer_button).performClick();
		waitFor("page 2", () -> rows(feed) == 14);
		assertEquals(View.GONE, main.findViewById(R.id.footer_button).getVisibility());

		// Sets landscape qualifiers, then configurationChange rebuilds the activity. Later checks
		// go through controller.get() so they reach the new instance.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		oneOfEach(controller.get(), R.id.action_bar_container, R.id.tabs_container, R.id.content_container);
		recreated(controller, R.id.action_bar_container, R.id.tabs_container, R.id.content_container)
				.findViewById(R.id.lineup_button).performClick();
		waitFor("the lineup", () -> controller.get().findViewById(R.id.lineup_list_view) != null);
	}

	private static String headerText(ListView feed) {
		return ((TextView) feed.findViewById(R.id.pull_to_refresh_text)).getText().toString();
	}

	@Test
	public void feedRefreshesByTapAndByPull() {
		SBNMain main = openMainFeed().get();
		PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.newsfeed_list);
		// After the refresh that runs on start, the header reads its idle text and the list is
		// scrolled to position 1, which hides the header.
		waitFor("the first refresh, header out of sight", () -> headerText(feed).equals("Tap to refresh…")
				&& feed.getFirstVisiblePosition() == 1);
		// The header has to be scrolled into view before it can be tapped.
		feed.setSelection(0);
		waitFor("the header", () -> feed.getFirstVisiblePosition() == 0);
		feed.findViewById(R.id.pull_to_refresh_header).performClick();
		assertEquals("Loading…", headerText(feed));
		waitFor("the tapped refresh", () -> headerText(feed).equals("Tap to refresh…"));
		assertTrue(((TextView) feed.findViewById(R.id.pull_to_refresh_updated_at)).getText().toString().startsWith("Last Updated: "));

		feed.setSelection(0);
		waitFor("the header", () -> feed.getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		// Every event shares the down time t. The finger moves from y = 10 to 400, far enough for
		// the header to switch to "Release to refresh…" before the finger lifts. The midpoint at
		// 200 is not checked.
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		assertEquals("Release to refresh…", headerText(feed));
		// Lifting the finger past that point starts a refresh at once, so "Loading…" shows without
		// waiting.
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
		assertEquals("Loading…", headerText(feed));
		waitFor("the pulled refresh", () -> headerText(feed).equals("Tap to refresh…"));
	}

	@Test
	public void followingAStreamShowsItInTheFollowingTab() {
		SBNMain main = openMainFeed().get();
		ListView feed = (ListView) main.findViewById(R.id.newsfeed_list);
		waitFor("rows", () -> rows(feed) == 10);
		View row = rowWithText(feed, R.id.newsfeed_item_title, "Gulls vs. Rams: live updates");
		// Starring the row selects the follow marker and shows a counter of followed streams: 1.
		row.findViewById(R.id.newsfeed_following_star_button).performClick();
		assertTrue(row.findViewById(R.id.newsfeed_update_follow).isSelected());
		TextView pip = (TextView) main.findViewById(R.id.following_button_pip);
		assertEquals(View.VISIBLE, pip.getVisibility());
		assertEquals("1", pip.getText().toString());

		SQLManager sql = SQLManager.getInstance();
		// Marks 10 updates of stream 1001. The following row then counts 2 new updates, which fits
		// the 12 updates that stream lists in EntryTest (12 − 10 = 2).
		sql.updateFollowed(1001, 10);
		main.findViewById(R.id.following_button).performClick();
		waitFor("following list", () -> main.findViewById(R.id.following_list) != null
				&& ((ListView) main.findViewById(R.id.following_list)).getChildCount() == 1);
		ListView following = (ListView) main.findViewById(R.id.following_list);
		View item = rowWithText(following, R.id.following_item_title, "Gulls vs. Rams: live updates");
		assertEquals("NEW UPDATES", ((TextView) item.findViewById(R.id.lineup_pinned_header)).getText().toString());
		assertEquals("2", ((TextView) item.findViewById(R.id.following_item_update_counter)).getText().toString());
		item.performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(EntryActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1001, opened.getIntExtra("entryId", 0));

		// Marks 1001 at 12 updates and follows a new stored stream 1, so the rebuilt following
		// list has 2 rows.
		sql.updateFollowed(1001, 12);
		sql.addEntries(JSONParser.parseEntryIndex("{\"entries\":[" + ParsingRulesTest.entry(1, "stream", "") + "]}"));
		sql.addFollowed(1);
		main.findViewById(R.id.newsfeed_button).performClick();
		// Waits for the following list to go away first, so the count below comes from a new list
		// and not the old one.
		waitFor("the feed", () -> main.findViewById(R.id.following_list) == null);
		main.findViewById(R.id.following_button).performClick();
		waitFor("both followed streams", () -> main.findViewById(R.id.following_list) != null
				&& ((ListView) main.findViewById(R.id.following_list)).getChildCount() == 2);
	}

	@Test
	public void lineupItemOpensItsFeedAndABlogShowsFanPosts() {
		SBNMain main = openMainFeed().get();
		SQLManager sql = SQLManager.getInstance();
		Community blog = sql.getCommunity(11);
		sql.changeCommunitiesLineupStatus(true, blog);
		main.findViewById(R.id.lineup_button).performClick();
		waitFor("lineup", () -> main.findViewById(R.id.lineup_list_view) != null
				&& ((ListView) main.findViewById(R.id.lineup_list_view)).getChildCount() > 0);
		ListView lineup = (ListView) main.findViewById(R.id.lineup_list_view);
		View item = rowWithText(lineup, R.id.text_list_item_text, "Gulls Gazette");
		lineup.performItemClick(item, 0, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsfeedActivity.class.getName(), opened.getComponent().getClassName());
		// The intent carries feedType 1 for this blog item.
		assertEquals(1, opened.getIntExtra("feedType", 0));

		NewsfeedActivity feed = recreated(Robolectric.buildActivity(NewsfeedActivity.class, opened).setup(),
				R.id.action_bar_container, R.id.content_container);
		ListView entries = (ListView) feed.findViewById(R.id.newsfeed_list);
		waitFor("blog entries", () -> rows(entries) == 4);
		feed.findViewById(R.id.fan_button).performClick();
		ListView fanPosts = (ListView) feed.findViewById(R.id.fanpost_list);
		// Waits for both the 5 adapter rows and at least one laid-out child, because getChildAt(0)
		// reads a laid-out row.
		waitFor("fan posts", () -> fanPosts.getAdapter().getCount() == 5 && fanPosts.getChildCount() > 0);
		assertEquals("RECOMMENDED", ((TextView) fanPosts.getChildAt(0).findViewById(R.id.fanpost_header)).getText().toString());
		// Row 2 starts the RECENT section, so its section header must be visible, just as row 0
		// shows RECOMMENDED.
		View recent = fanPosts.getAdapter().getView(2, null, fanPosts);
		assertEquals("Game thread: Gulls vs. Rams", ((TextView) recent.findViewById(R.id.newsfeed_item_title)).getText().toString());
		assertEquals("RECENT", ((TextView) recent.findViewById(R.id.fanpost_header)).getText().toString());
		assertEquals(View.VISIBLE, recent.findViewById(R.id.fanpost_header).getVisibility());
	}
}
