/*
 * Unit checks, run under Robolectric, for how JSONParser reads the server's JSON and for Comment
 * threading, the Util string and date helpers, and the choice of the current MobileCampaign. The
 * entry helpers build one complete entry object, and other tests in this package reuse them to
 * store entries through JSONParser and SQLManager. Every test builds its input inline and needs no
 * server or stored data.
 */
package com.cynevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynevo.android.model.Comment;
import com.cynevo.android.model.Entry;
import com.cynevo.android.model.MobileCampaign;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of JSONParser, Comment, Util and MobileCampaign. */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

	/**
	 * Shorthand for an entry of type "article".
	 */
	static String entry(int id, String extra) {
		return entry(id, "article", extra);
	}

	/**
	 * extra is placed just before the closing brace, so a non-empty extra must begin with a comma.
	 * The day of the month is id % 9 + 1, which keeps it a single digit from 1 to 9. For example,
	 * id 1003 gives 1003 % 9 = 4, so day 05.
	 */
	static String entry(int id, String type, String extra) {
		return "{\"id\":" + id + ",\"comments_closed\":false,\"type\":\"" + type + "\",\"body\":\"b\",\"summary\":\"s\","
				+ "\"title\":\"t" + id + "\",\"published_on\":\"2026-12-0" + (id % 9 + 1) + "T10:00:00Z\",\"has_photo\":false,"
				+ "\"community_id\":11,\"community_name\":\"c\",\"number_of_comments\":0,\"blurb\":\"b\",\"url\":\"u\","
				+ "\"author_name\":\"a\"" + extra + "}";
	}

	@Test
	public void missingRequiredKeysGiveNullAndOptionalKeysDefault() {
		// The second entry loses its required "title" key through replace.
		ArrayList<Entry> entries = JSONParser.parseEntryIndex("{\"entries\":[" + entry(1, "")
				+ "," + entry(2, "").replace("\"title\":\"t2\",", "") + "]}");
		Entry e = entries.get(0);
		assertEquals(0, e.numUpdates);
		assertEquals("", e.initialTitle);
		assertEquals("", e.excerpt);
		// An entry missing a required key becomes a null element rather than being dropped, so the
		// list still has 2 items.
		assertNull(entries.get(1));
		// A wrong root key, missing version keys or an empty membership array all give null
		// instead of an empty result.
		assertNull(JSONParser.parseEntryIndex("{\"items\":[]}"));
		assertNull(JSONParser.parseVersions("{\"teams\":1,\"communities\":1}"));
		assertNull(JSONParser.parseMembership("[]"));
		// A community without "display_group_id" is still parsed, so both communities count.
		assertEquals(2, JSONParser.parseCommunityIndex("[{\"id\":1,\"type\":\"Blog\",\"teams\":[],\"display_group\":\"\","
				+ "\"domain\":\"d\",\"name\":\"A\",\"display_league\":\"\",\"main_background_color\":\"FFFFFF\"},"
				+ "{\"id\":2,\"type\":\"Blog\",\"teams\":[{\"id\":5}],\"display_group\":\"\",\"domain\":\"d\",\"name\":\"B\","
				+ "\"display_league\":\"\",\"main_background_color\":\"FFFFFF\",\"display_group_id\":3}]").size());
		ArrayList<Comment> comments = JSONParser.parseCommentIndex("{\"comments\":[{\"comment\":{\"id\":4,\"title\":\"t\","
				+ "\"created_on\":\"2026-12-01T10:00:00Z\",\"body\":\"<p>one</p><p>two</p>\",\"username\":\"u\",\"user_id\":1}}]}");
		// The paragraph tags become a <br> between the parts. When no parent id is given, the
		// parent id is -1.
		assertEquals("one<br>two", comments.get(0).body);
		assertEquals(-1, comments.get(0).parentId);
	}

	private static Comment comment(int id, int parentId) {
		Comment c = new Comment();
		c.id = id;
		c.parentId = parentId;
		return c;
	}

	@Test
	public void hierarchyOrdersRepliesUnderTheirParentsByIdWithTheirDepth() {
		// Comment 8 names parent 42, which is not in the list, and it is left out of the result.
		// The order is 2, then its replies by id: 3, with its reply 9 at depth 3, then 7. Comment
		// 5 comes last. Top-level comments have depth 1.
		ArrayList<Comment> list = new ArrayList<Comment>(Arrays.asList(comment(5, 0), comment(2, 0), comment(7, 2),
				comment(3, 2), comment(9, 3), comment(8, 42)));
		ArrayList<Comment> thread = Comment.buildHierarchy(list);
		int[] ids = new int[thread.size()];
		int[] depths = new int[thread.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = thread.get(i).id;
			depths[i] = thread.get(i).generation;
		}
		assertArrayEquals(new int[] { 2, 3, 9, 7, 5 }, ids);
		assertArrayEquals(new int[] { 1, 2, 3, 2, 1 }, depths);
	}

	@Test
	public void utilJoinsSplitsAndQuotes() {
		// The separator is used exactly as given, even when it is an escape sequence. An empty
		// array gives "".
		assertEquals("1%2C2%2C3", Util.join("%2C", new int[] { 1, 2, 3 }));
		assertEquals("", Util.join(",", new int[0]));
		assertEquals("a-b", Util.join("-", "a", "b"));
		// A trailing separator adds no element, and a blank string gives an empty array.
		assertArrayEquals(new int[] { 1, 2 }, Util.splitToInts("1,2,", ","));
		assertArrayEquals(new int[0], Util.splitToInts("  ", ","));
		// A single quote inside text is doubled, and the booleans become 1 and 0.
		assertEquals("(3, 'O''Neil', 1, 0)", Util.sqlValueSet(3, "O'Neil", true, false));
	}

	@Test
	public void unescapeUtfDecodesEscapesAndTurnsVideosIntoPlayableImages() {
		String youtube = Util.unescapeUtf(new StringBuffer("caf\\u00e9 <iframe width=\\\"560\\\" "
				+ "src=\\\"http://www.youtube.com/embed/abc123\\\"></iframe> <iframe src=\\\"http://other.example/v\\\"></iframe>"));
		assertTrue(youtube.startsWith("café <div id=\\\"vidcontainer\\\"><a href=\\\"http://www.youtube.com/embed/abc123?autoplay=1\\\">"));
		assertTrue(youtube.contains("src=\\\"http://img.youtube.com/vi/abc123/0.jpg\\\""));
		assertTrue(youtube.contains("file:///android_asset/play_button.png"));
		assertTrue(youtube.endsWith("<iframe src=\\\"http://other.example/v\\\"></iframe>"));
		String object = Util.unescapeUtf(new StringBuffer("<object><embed src=\\\"http://www.youtube.com/v/xyz?fs=1\\\"></object>"));
		// A URL that already has a query gets autoplay added with &, where the iframe URL got ?
		// instead.
		assertTrue(object.contains("href=\\\"http://www.youtube.com/v/xyz?fs=1&autoplay=1\\\""));
		assertTrue(object.contains("vi/xyz/0.jpg"));
	}

	@Test
	public void parseDateReadsRfc2822AndPlainDays() {
		Calendar c = Calendar.getInstance();
		// The plain day is read in the local zone, so only the day of the month is checked. The
		// RFC 2822 form has an explicit offset, so it is compared with exact epoch milliseconds.
		c.setTime(Util.parseDate("2026-12-15"));
		assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(1765796400000L, Util.parseDate("Mon, 15 Dec 2025 11:00:00 +0000").getTime());
		assertNull(Util.parseDate("next Tuesday"));
	}

	private static MobileCampaign campaign(int id, Date start, Date end) {
		// Campaign dates are stored as day strings, so the time of day is dropped.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		MobileCampaign m = new MobileCampaign();
		m.id = id;
		m.startDate = day.format(start);
		m.endDate = day.format(end);
		return m;
	}

	@Test
	public void currentCampaignIsTheFirstRunningNow() {
		// The boundaries sit two days from now, so cutting to whole days cannot move a campaign
		// across the present moment.
		long day = 86400000L;
		long now = System.currentTimeMillis();
		MobileCampaign past = campaign(1, new Date(now - 30 * day), new Date(now - 2 * day));
		MobileCampaign running = campaign(2, new Date(now - 2 * day), new Date(now + 2 * day));
		MobileCampaign future = campaign(3, new Date(now + 2 * day), new Date(now + 30 * day));
		assertEquals(2, MobileCampaign.currentCampaign(new ArrayList<MobileCampaign>(Arrays.asList(past, running, future))).id);
		// When no campaign is running, the result is null.
		assertNull(MobileCampaign.currentCampaign(new ArrayList<MobileCampaign>(Arrays.asList(past, future))));
	}
}
