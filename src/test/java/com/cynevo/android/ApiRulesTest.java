/*
 * Tests api rules that hold without any screen: posting a comment needs a session, and query
 * strings carry every argument and the client keys. Community filters reach the server in the form
 * it matches, and an unknown session is refused with status 401.
 */
package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cynevo.android.model.Entry;
import com.cynevo.android.model.Query;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SharedPrefsManager;

import java.util.ArrayList;

import org.junit.Test;

/** The rules of SBNApi and Query. */
public class ApiRulesTest extends AppTest {

	@Test
	public void commentsCreateRejectsASignedOutUser() throws Exception {
		try {
			// The fresh app has no stored session, so the call must throw before any request is
			// made.
			SBNApi.getInstance().commentsCreate(1004, -1, "Title", "", null);
			fail("signed-out comment accepted");
		} catch (SBNApi.NotLoggedInException expected) {
		}
	}

	@Test
	public void queryStringsCarryTheArgumentsAndKeys() throws Exception {
		syncData();
		SBNApi api = SBNApi.getInstance();
		// The arguments are the entry id, then width and height, and each must appear in the
		// query.
		String photo = api.entryPhotoUrl(7, 100, 50);
		assertTrue(photo.startsWith("http://localhost/api/entries/photos?"));
		for (String part : new String[] { "entry_id=7", "width=100", "height=50", "format=png",
				"api_key=cynevo-android-key", "android_client_version=1.0" }) {
			assertTrue(photo, photo.contains(part));
		}
		// blogs go out as blog_ids[], other communities as community_ids[], lists joined with %2C;
		// the server matches blog_ids[] only against blogs and community_ids[] only against the others
		ArrayList<Entry> blogAndLeague = JSONParser.parseEntryIndex(api.entriesIndex(1, null, false, null, false, null,
				new int[] { 12, 13 }, null).executeInThread());
		assertEquals(7, blogAndLeague.size());
		ArrayList<Entry> teams = JSONParser.parseEntryIndex(api.entriesIndex(1, null, false, new int[] { 101, 201 }, true,
				null, null, null).executeInThread());
		assertEquals(7, teams.size());
		// A session key the server does not know makes userShow fail, with the HTTP status carried
		// on the exception.
		SharedPrefsManager.getInstance().setSessionToken("not-a-session");
		try {
			api.userShow(null).executeInThread();
			fail("unknown session accepted");
		} catch (Query.ConnectionException e) {
			assertEquals(401, e.statusCode);
		}
	}
}
