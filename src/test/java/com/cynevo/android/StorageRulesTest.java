/*
 * Checks the storage rules of SQLManager and SharedPrefsManager by feeding them data built as JSON
 * strings, parsed with JSONParser, and then reading back what was kept. The helpers update and
 * stream build one stream entry and its updates in the shape parseEntryIndex reads, reusing
 * ParsingRulesTest.entry for the entry itself. Several tests assert an empty start (no lineup
 * items, a zero feed scroll, isFirstRun true), so each test depends on the database and prefs
 * being fresh when it begins. The lineup tests call syncData before they look up communities and
 * display leagues by id.
 */
package com.cynevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cynevo.android.model.Community;
import com.cynevo.android.model.Entry;
import com.cynevo.android.model.FanPost;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of SQLManager and SharedPrefsManager. */
public class StorageRulesTest extends AppTest {

	/**
	 * JSON for one update in community 11 with the given id and body; an empty body gives
	 * "body":"". The minute digit of published_on is id % 10, so 51 is published at 10:01 and 52
	 * at 10:02, and within one ten a higher id is always later.
	 */
	static String update(int id, String body) {
		return "{\"id\":" + id + ",\"comments_closed\":false,\"type\":\"update\",\"summary\":\"s\",\"title\":\"u" + id + "\","
				+ "\"published_on\":\"2026-12-01T10:0" + (id % 10) + ":00Z\",\"has_photo\":false,\"community_id\":11,"
				+ "\"community_name\":\"c\",\"number_of_comments\":0,\"blurb\":\"b\",\"url\":\"u\",\"author_name\":\"a\","
				+ "\"excerpt\":\"e\",\"body\":\"" + body + "\"}";
	}

	/**
	 * Parses an index holding a single stream entry, id 1, whose number_of_updates is numUpdates
	 * and whose updates are the given JSON strings joined with commas. The extra text passed to
	 * ParsingRulesTest.entry starts with a comma so that it follows the entry's own fields.
	 */
	private static ArrayList<Entry> stream(int numUpdates, String... updates) {
		return JSONParser.parseEntryIndex("{\"entries\":[" + ParsingRulesTest.entry(1, "stream", ","
				+ "\"number_of_updates\":" + numUpdates + ",\"updates\":[" + String.join(",", updates) + "]") + "]}");
	}

	@Test
	public void addEntriesKeepsTheReadCountAndStoredBodies() {
		SQLManager sql = SQLManager.getInstance();
		sql.addEntries(stream(3, update(51, "first body"), update(52, "")));
		// Marks two updates of stream 1 as read before the same stream is added again.
		sql.updateFollowed(1, 2);
		sql.addEntries(stream(3, update(51, ""), update(52, "second body")));
		// The read count set by updateFollowed must survive a second addEntries of the same
		// stream.
		assertEquals(2, sql.getEntry(1, false).updatesRead);
		// The second copy of update 51 has an empty body, so the stored body from the first add
		// must be kept rather than overwritten.
		assertEquals("first body", sql.getUpdate(51).body);
		assertEquals(52, sql.getMostRecentUpdateId(1));
		assertArrayEquals(new int[] { 51, 52 }, sql.getStoredUpdateIds(1));
		// A third add with number_of_updates 2 and only update 51 keeps 51 and 52 and must also
		// list 1, in that order.
		sql.addEntries(stream(2, update(51, "")));
		assertArrayEquals(new int[] { 51, 52, 1 }, sql.getStoredUpdateIds(1));
	}

	@Test
	public void feedStateKeepsScrollAndRefreshApart() {
		SQLManager sql = SQLManager.getInstance();
		// A feed that was never set reads as scroll {0, 0} and as not refreshed.
		assertArrayEquals(new int[] { 0, 0 }, sql.getFeedScroll(5, SQLManager.FEED_TEAM));
		assertFalse(sql.getFeedHasRefreshed(5, SQLManager.FEED_TEAM));
		sql.setFeedScroll(5, SQLManager.FEED_TEAM, 7, -30);
		sql.setFeedHasRefreshed(5, SQLManager.FEED_TEAM);
		// The scroll comes back as the two ints that were passed, including a negative second
		// value.
		assertArrayEquals(new int[] { 7, -30 }, sql.getFeedScroll(5, SQLManager.FEED_TEAM));
		sql.setFeedScroll(5, SQLManager.FEED_TEAM, 2, 0);
		// Setting the scroll again must not clear the refreshed flag.
		assertTrue(sql.getFeedHasRefreshed(5, SQLManager.FEED_TEAM));
		// The flag is kept per feed type, so FEED_COMMUNITY for the same id 5 is still false.
		assertFalse(sql.getFeedHasRefreshed(5, SQLManager.FEED_COMMUNITY));
	}

	@Test
	public void lineupQueriesFollowTheLineupFlags() {
		syncData();
		SQLManager sql = SQLManager.getInstance();
		assertFalse(sql.hasItemsInLineup());
		Community blog = sql.getCommunity(14);
		sql.changeCommunitiesLineupStatus(true, blog);
		// The second display group of display league 21 is the group with id 32, as the assertion
		// below expects.
		sql.changeDisplayGroupsLineupStatus(true, sql.getDisplayLeague(21).displayGroups.get(1));
		assertTrue(sql.hasItemsInLineup());
		assertArrayEquals(new int[] { 14 }, sql.getLineupCommunityIds());
		assertArrayEquals(new int[] { 32 }, sql.getLineupDisplayGroupIds());
		// Adding a community to the lineup also sets lineupSubtitle on the object that was passed
		// in.
		assertEquals("Lakeside Herons", blog.lineupSubtitle);
		sql.changeCommunitiesLineupStatus(false, blog);
		assertArrayEquals(new int[0], sql.getLineupCommunityIds());
	}

	@Test
	public void refreshesKeepTheLineupAndAFanPostMovesToItsNewList() {
		syncData();
		SQLManager sql = SQLManager.getInstance();
		sql.changeTeamsLineupStatus(true, sql.getLeague(1).teams.get(2));
		sql.changeCommunitiesLineupStatus(true, sql.getCommunity(14));
		sql.changeDisplayLeaguesLineupStatus(true, sql.getDisplayLeague(21));
		sql.changeDisplayGroupsLineupStatus(true, sql.getDisplayLeague(21).displayGroups.get(1));
		Context app = RuntimeEnvironment.getApplication();
		// Reloading teams, communities and display leagues from the raw packs must keep every
		// lineup flag set above.
		sql.updateLeagues(JSONParser.parseTeams(Util.readRawTextFile(app, R.raw.pack_teams)));
		sql.updateCommunities(JSONParser.parseCommunityIndex(Util.readRawTextFile(app, R.raw.pack_communities)));
		sql.updateDisplayLeagues(JSONParser.parseDisplayLeagueIndex(Util.readRawTextFile(app, R.raw.pack_display_leagues)));
		assertEquals(1, sql.getLineupTeamIds().length);
		assertArrayEquals(new int[] { 14 }, sql.getLineupCommunityIds());
		assertArrayEquals(new int[] { 21 }, sql.getLineupDisplayLeagueIds());
		assertArrayEquals(new int[] { 32 }, sql.getLineupDisplayGroupIds());

		FanPost post = new FanPost();
		post.id = 77;
		ArrayList<FanPost> posts = new ArrayList<FanPost>(List.of(post));
		sql.addFanPosts(posts);
		// The same post list is stored first with 11 and then with 12, each time with 1 as the
		// last argument. Post 77 must end up only under 12, so list 11 is left empty.
		sql.updateFanPostList(posts, 11, 1);
		sql.updateFanPostList(posts, 12, 1);
		assertEquals(0, sql.getFanPosts(11, 1).size());
		assertEquals(77, sql.getFanPosts(12, 1).get(0).id);
	}

	@Test
	public void cleanUpKeepsTheNewest200Entries() {
		SQLManager sql = SQLManager.getInstance();
		StringBuilder json = new StringBuilder("{\"entries\":[");
		// Builds 205 entries on a single day at i / 60 hours and i % 60 minutes, so entry 61 is at
		// 01:01 and entry 205 at 03:25, and a higher id is always later. The replace expects each
		// entry's time to be T10:00:00Z.
		for (int i = 1; i <= 205; i++) {
			json.append(i > 1 ? "," : "").append(ParsingRulesTest.entry(i, "").replaceAll("2026-12-0\\d", "2026-12-01")
					.replace("T10:00:00Z", String.format("T%02d:%02d:00Z", i / 60, i % 60)));
		}
		sql.addEntries(JSONParser.parseEntryIndex(json.append("]}").toString()));
		// cleanUp must drop the five oldest entries, 1 to 5, and keep 6 to 205, which are the
		// newest 200.
		sql.cleanUp();
		for (int i = 1; i <= 5; i++) assertNull(sql.getEntry(i, true));
		assertEquals("t6", sql.getEntry(6, true).title);
		assertEquals("t205", sql.getEntry(205, true).title);
	}

	@Test
	public void prefsGiveFirstRunOnceAndAddValuesAsAsked() {
		SharedPrefsManager prefs = SharedPrefsManager.getInstance();
		// isFirstRun gives true only on its first call, so this assertion needs prefs that are
		// fresh when the test starts.
		assertTrue(prefs.isFirstRun());
		assertFalse(prefs.isFirstRun());
		prefs.addValue("ids", 3, false);
		prefs.addValue("ids", 7, false);
		// With false, a 7 that is already stored is not added again. The call below with true adds
		// it anyway, which gives {3, 7, 7}.
		prefs.addValue("ids", 7, false);
		assertArrayEquals(new int[] { 3, 7 }, prefs.getValueArray("ids"));
		prefs.addValue("ids", 7, true);
		assertArrayEquals(new int[] { 3, 7, 7 }, prefs.getValueArray("ids"));
	}
}
