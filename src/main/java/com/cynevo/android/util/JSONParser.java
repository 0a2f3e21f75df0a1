/*
 * Turns JSON response text into the app's model objects, with one public parse method for each
 * kind of response. Each public method tokenizes the string, walks to the expected keys and, for
 * nested records, hands each JSONObject to a private helper that fills one model object. Every
 * method catches JSONException, logs its message under the tag "JSON" and returns null instead of
 * a partial result. The helpers do the same, so a list can come back holding null elements where
 * single records failed. Required keys use get*, which throws when the key is missing; optional
 * keys use opt* with a default.
 */
package com.cynevo.android.util;

import android.util.Log;

import com.cynevo.android.model.Ad;
import com.cynevo.android.model.Comment;
import com.cynevo.android.model.Community;
import com.cynevo.android.model.DisplayGroup;
import com.cynevo.android.model.DisplayLeague;
import com.cynevo.android.model.Entry;
import com.cynevo.android.model.FanPost;
import com.cynevo.android.model.League;
import com.cynevo.android.model.Membership;
import com.cynevo.android.model.MobileCampaign;
import com.cynevo.android.model.Photo;
import com.cynevo.android.model.Team;
import com.cynevo.android.model.Update;
import com.cynevo.android.model.User;
import com.cynevo.android.model.Versions;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONParser {

	/**
	 * Key of the recommended-posts array in a fan-post response, and also the section tag passed
	 * to parseFanPost.
	 */
	public static final String FANPOST_RECOMMENDED = "recommended_posts";
	public static final String FANPOST_RECENT = "recent_posts";

	/**
	 * Expects a top-level object with an "entries" array; the cast means any other top-level type
	 * throws ClassCastException, which this catch does not handle. An entry that fails to parse is
	 * added as null, while a missing "entries" key makes the whole result null.
	 */
	public static ArrayList<Entry> parseEntryIndex(String json) {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		try {
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONArray ja = jo.getJSONArray("entries");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject obj = (JSONObject) ja.get(i);
				entries.add(parseEntry(obj));
			}
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			entries = null;
		}
		return entries;
	}
	
	/**
	 * Reads community details from a nested "community" object and the membership flags from the
	 * top level. It sets communityId but not id, unlike parseMembership. On failure the raw JSON
	 * is also logged when it is not null.
	 */
	public static Membership parseEntryMembership(String json) {
		Membership m = new Membership();
		try {
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONObject co = jo.getJSONObject("community");
			m.communityName = co.getString("name");
			m.provisionalWaitPeriod = co.getInt("provisional_wait_period");
			m.communityId = co.getInt("id");
			m.termsOfAgreement = co.getString("terms_of_agreement");
			m.member = jo.getBoolean("member");
			m.inWaitingPeriod = jo.getBoolean("in_waiting_period");
			m.confEmailClicked = jo.getBoolean("confirmation_email_clicked");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			if (json != null) {
				Log.d("JSON", json);
			}
			m = null;
		}
		return m;
	}

	/**
	 * "number_of_updates", "initial_title" and "excerpt" are optional and default to 0 or "";
	 * every other key is required, and any missing one makes the result null.
	 */
	private static Entry parseEntry(JSONObject eo) {
		Entry e = null;
		try {
			e = new Entry();
			e.commentsClosed = eo.getBoolean("comments_closed");
			e.numUpdates = eo.optInt("number_of_updates", 0);
			e.type = eo.getString("type");
			e.initialTitle = eo.optString("initial_title", "");
			e.body = eo.getString("body");
			e.summary = eo.getString("summary");
			e.title = eo.getString("title");
			e.publishedOn = eo.getString("published_on");
			e.hasPhoto = eo.getBoolean("has_photo");
			// optJSONArray gives null when "updates" is absent or not an array, and then no
			// updates are added. An update that fails to parse is added as null.
			JSONArray ua = eo.optJSONArray("updates");
			if (ua != null) {
				for (int i = 0; i < ua.length(); i++) {
					JSONObject uo = (JSONObject) ua.get(i);
					e.updates.add(parseUpdate(uo));
				}
			}
			e.communityId = eo.getInt("community_id");
			e.communityName = eo.getString("community_name");
			e.numComments = eo.getInt("number_of_comments");
			e.blurb = eo.getString("blurb");
			e.id = eo.getInt("id");
			e.url = eo.getString("url");
			e.authorName = eo.getString("author_name");
			e.excerpt = eo.optString("excerpt", "");
		} catch (JSONException ex) {
			Log.d("JSON", ex.getMessage());
			e = null;
		}
		return e;
	}

	/**
	 * Reads the same fields as an entry but without updates; here "body" is optional (default "")
	 * and "excerpt" is required, the reverse of parseEntry.
	 */
	private static Update parseUpdate(JSONObject uo) {
		Update u = null;
		try {
			u = new Update();
			u.commentsClosed = uo.getBoolean("comments_closed");
			u.type = uo.getString("type");
			u.summary = uo.getString("summary");
			u.title = uo.getString("title");
			u.publishedOn = uo.getString("published_on");
			u.hasPhoto = uo.getBoolean("has_photo");
			u.communityId = uo.getInt("community_id");
			u.communityName = uo.getString("community_name");
			u.numComments = uo.getInt("number_of_comments");
			u.blurb = uo.getString("blurb");
			u.id = uo.getInt("id");
			u.url = uo.getString("url");
			u.authorName = uo.getString("author_name");
			u.body = uo.optString("body", "");
			u.excerpt = uo.getString("excerpt");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			u = null;
		}
		return u;
	}

	/**
	 * Copies "comment_ids" into an int array of the same length and order; a single element that
	 * cannot be read as an int nulls the whole result.
	 */
	public static int[] parseCommentIds(String json) {
		int[] ids = null;
		try {
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONArray idArray = jo.getJSONArray("comment_ids");
			ids = new int[idArray.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = idArray.getInt(i);
			}
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			ids = null;
		}
		return ids;
	}

	/**
	 * Reads the photo's size, owning entry id, name and both URLs from a top-level object.
	 */
	public static Photo parsePhoto(String json) {
		Photo p = null;
		try {
			p = new Photo();
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			p.width = jo.getInt("width");
			p.entryId = jo.getInt("entry_id");
			p.name = jo.getString("name");
			p.storageUrl = jo.getString("storage_url");
			p.height = jo.getInt("height");
			p.publicUrl = jo.getString("public_url");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			p = null;
		}
		return p;
	}

	/**
	 * The response is a top-level array, and only its first element is read. An empty array makes
	 * get(0) throw JSONException, which gives null. This method sets id but not communityId.
	 */
	public static Membership parseMembership(String json) {
		Membership m = null;
		try {
			m = new Membership();
			JSONArray jo = (JSONArray) new JSONTokener(json).nextValue();
			JSONObject mo = (JSONObject) jo.get(0);
			m.provisionalWaitPeriod = mo.getInt("provisional_wait_period");
			m.id = mo.getInt("id");
			m.communityName = mo.getString("community_name");
			m.termsOfAgreement = mo.getString("terms_of_agreement");
			m.banAcknowledgementNeeded = mo
					.getBoolean("ban_acknowledgement_needed");
			m.member = mo.getBoolean("member");
			m.inWaitingPeriod = mo.getBoolean("in_waiting_period");
			m.confEmailClicked = mo.getBoolean("confirmation_email_clicked");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			m = null;
		}
		return m;
	}

	/**
	 * Expects a top-level array of community objects; a community that fails to parse is added as
	 * null.
	 */
	public static ArrayList<Community> parseCommunityIndex(String json) {
		ArrayList<Community> communities = null;
		try {
			communities = new ArrayList<Community>();
			JSONArray ja = (JSONArray) new JSONTokener(json).nextValue();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject c = ja.getJSONObject(i);
				communities.add(parseCommunity(c));
			}
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			communities = null;
		}
		return communities;
	}

	/**
	 * Keeps only each team's "id", in array order, so "teams": [{"id":4},{"id":9}] gives teams {4,
	 * 9}. A missing or non-numeric display group or league id becomes -1.
	 */
	private static Community parseCommunity(JSONObject co) {
		Community c = null;
		try {
			c = new Community();
			// community obj
			c.type = co.getString("type");
			// teams array
			JSONArray ta = co.getJSONArray("teams");
			c.teams = new int[ta.length()];
			for (int j = 0; j < c.teams.length; j++) {
				JSONObject to = ta.getJSONObject(j);
				c.teams[j] = to.getInt("id");
			}
			c.displayGroup = co.getString("display_group");
			c.domain = co.getString("domain");
			c.name = co.getString("name");
			c.id = co.getInt("id");
			c.displayLeague = co.getString("display_league");
			c.displayGroupId = co.optInt("display_group_id", -1);
			c.displayLeagueId = co.optInt("display_league_id", -1);
			c.mainBackgroundColor = co.getString("main_background_color");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			c = null;
		}
		return c;
	}

	/**
	 * Paragraph tags are rewritten in the raw text before parsing, so every string field is
	 * affected, not only bodies. A body "<p>a</p><p>b</p>" becomes "a<br>b<br>" here and "a<br>b"
	 * after parseComment trims it. json must not be null, because replaceAll runs before the try.
	 */
	public static ArrayList<Comment> parseCommentIndex(String json) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		// drop <p>
		json = json.replaceAll("<p>", "");
		// </p> -> single <br>
		json = json.replaceAll("</p>", "<br>");
		try {
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONArray ja = jo.getJSONArray("comments");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject c = (JSONObject) ja.get(i);
				comments.add(parseComment(c));
			}
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			comments = null;
		}
		return comments;
	}

	/**
	 * Each array element wraps its fields in a nested "comment" object.
	 */
	private static Comment parseComment(JSONObject co) {
		Comment c = null;
		try {
			c = new Comment();
			JSONObject mo = co.getJSONObject("comment");
			c.title = mo.getString("title");
			c.createdOn = mo.getString("created_on");
			// if comment ends in <br> remove the last one
			String body = mo.getString("body");
			// Because the body ends with "<br>", lastIndexOf finds that final tag, so only it is
			// cut and earlier breaks stay.
			if (body.endsWith("<br>")) {
				body = body.substring(0, body.lastIndexOf("<br>"));
			}
			c.body = body;
			c.username = mo.getString("username");
			c.id = mo.getInt("id");
			// -1 marks a comment whose "parent_id" is missing or not a number.
			c.parentId = mo.optInt("parent_id", -1);
			c.userId = mo.getInt("user_id");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			c = null;
		}
		return c;
	}

	/**
	 * Builds a two-level tree in which each league from "display_leagues" gets its
	 * "display_groups" appended in order. A league is added to the list before its groups are
	 * read, but any failure still discards the whole list.
	 */
	public static ArrayList<DisplayLeague> parseDisplayLeagueIndex(String json) {
		ArrayList<DisplayLeague> leagues = null;
		try {
			leagues = new ArrayList<DisplayLeague>();
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONArray ja = jo.getJSONArray("display_leagues");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject l = ja.getJSONObject(i);
				DisplayLeague dl = new DisplayLeague();
				dl.display = l.getBoolean("display");
				dl.position = l.getInt("position");
				dl.name = l.getString("name");
				dl.id = l.getInt("id");
				leagues.add(dl);
				JSONArray ga = l.getJSONArray("display_groups");
				for (int j = 0; j < ga.length(); j++) {
					JSONObject g = ga.getJSONObject(j);
					DisplayGroup dg = new DisplayGroup();
					dg.display = g.getBoolean("display");
					dg.position = g.getInt("position");
					dg.name = g.getString("name");
					dg.id = g.getInt("id");
					dl.displayGroups.add(dg);
				}
			}

		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			leagues = null;
		}
		return leagues;
	}

	/**
	 * Expects a top-level array; each element goes to the JSONObject overload of parseMembership,
	 * and elements that fail are added as null.
	 */
	public ArrayList<Membership> parseMembershipIndex(String json) {
		ArrayList<Membership> memberships = null;
		try {
			memberships = new ArrayList<Membership>();
			JSONArray ja = (JSONArray) new JSONTokener(json).nextValue();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject m = ja.getJSONObject(i);
				memberships.add(parseMembership(m));
			}
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			memberships = null;
		}
		return memberships;
	}

	/**
	 * Besides the flags, this reader records user id, community id and both timestamps, which are
	 * kept as raw strings.
	 */
	private static Membership parseMembership(JSONObject mo) {
		Membership m = null;
		try {
			m = new Membership();
			m.createdOn = mo.getString("created_on");
			m.userId = mo.getInt("user_id");
			m.banAcknowledgementNeeded = mo
					.getBoolean("ban_acknowledgement_needed");
			m.updatedOn = mo.getString("updated_on");
			m.termsOfAgreement = mo.getString("terms_of_agreement");
			m.inWaitingPeriod = mo.getBoolean("in_waiting_period");
			m.member = mo.getBoolean("member");
			m.communityName = mo.getString("community_name");
			m.id = mo.getInt("id");
			m.provisionalWaitPeriod = mo.getInt("provisional_wait_period");
			m.communityId = mo.getInt("community_id");
			m.confEmailClicked = mo.getBoolean("confirmation_email_clicked");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			m = null;
		}
		return m;
	}

	/**
	 * Campaigns are parsed inline, so one malformed campaign nulls the whole list. Start and end
	 * dates stay as the server's strings.
	 */
	public static ArrayList<MobileCampaign> parseMobileCampaign(String json) {
		ArrayList<MobileCampaign> cl = null;
		try {
			cl = new ArrayList<MobileCampaign>();
			JSONArray ja = (JSONArray) new JSONTokener(json).nextValue();
			for (int i = 0; i < ja.length(); i++) {
				MobileCampaign mc = new MobileCampaign();
				JSONObject c = ja.getJSONObject(i);
				mc.endDate = c.getString("end_date");
				mc.regularImageUrl = c.getString("regular_image_url");
				mc.startDate = c.getString("start_date");
				mc.retinaImageUrl = c.getString("retina_image_url");
				mc.name = c.getString("name");
				mc.id = c.getInt("id");
				cl.add(mc);
			}
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			cl = null;
		}
		return cl;
	}

	/**
	 * Each league carries its teams, parsed in order by parseTeam, which adds null for a team that
	 * fails. A league whose own keys are missing nulls the whole list.
	 */
	public static ArrayList<League> parseTeams(String json) {
		ArrayList<League> leagues = null;
		try {
			leagues = new ArrayList<League>();
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONArray ja = jo.getJSONArray("leagues");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject l = ja.getJSONObject(i);
				League league = new League();
				league.path = l.getString("path");
				JSONArray tja = l.getJSONArray("teams");
				for (int j = 0; j < tja.length(); j++) {
					JSONObject t = tja.getJSONObject(j);
					Team team = parseTeam(t);
					league.teams.add(team);
				}
				league.abbreviation = l.getString("abbreviation");
				league.name = l.getString("name");
				league.id = l.getInt("id");
				leagues.add(league);
			}

		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			leagues = null;
		}
		return leagues;
	}

	/**
	 * The team's name comes from "full_name"; first and last names are kept separately, along with
	 * the division fields.
	 */
	private static Team parseTeam(JSONObject to) {
		Team team = null;
		try {
			team = new Team();
			team.divisionOrder = to.getInt("division_order");
			team.firstName = to.getString("first_name");
			team.divisionForDisplay = to.getString("division_for_display");
			team.lastName = to.getString("last_name");
			team.name = to.getString("full_name");
			team.id = to.getInt("id");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			team = null;
		}
		return team;
	}

	/**
	 * Reads four required string fields from a top-level object.
	 */
	public static User parseUser(String json) {
		User u = null;
		try {
			u = new User();
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			u.username = jo.getString("username");
			u.lastName = jo.getString("last_name");
			u.email = jo.getString("email");
			u.firstName = jo.getString("first_name");

		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			u = null;
		}
		return u;
	}

	/**
	 * Reads the three version numbers, in the same Versions object that
	 * SharedPrefsManager.setVersions stores.
	 */
	public static Versions parseVersions(String json) {
		Versions v = null;
		try {
			v = new Versions();
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			v.communities = jo.getInt("communities");
			v.teams = jo.getInt("teams");
			v.displayLeagues = jo.getInt("display_leagues");

		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			v = null;
		}
		return v;
	}

	/**
	 * Both "recommended_posts" and "recent_posts" are required. Recommended posts come first in
	 * the result, followed by recent ones, and each is tagged with its section.
	 */
	public static ArrayList<FanPost> parseFanPosts(String json) {
		ArrayList<FanPost> fps = null;
		try {
			fps = new ArrayList<FanPost>();
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONArray ja = jo.getJSONArray(FANPOST_RECOMMENDED);
			for (int i = 0; i < ja.length(); i++) {
				FanPost f = parseFanPost(ja.getJSONObject(i), FANPOST_RECOMMENDED);
				fps.add(f);
			}
			ja = jo.getJSONArray(FANPOST_RECENT);
			for (int i = 0; i < ja.length(); i++) {
				FanPost f = parseFanPost(ja.getJSONObject(i), FANPOST_RECENT);
				fps.add(f);
			}

		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			fps = null;
		}
		return fps;
	}

	private static FanPost parseFanPost(JSONObject jo, String source) {
		FanPost fp = null;
		try {
			fp = new FanPost();
			fp.authorName = jo.getString("author_name");
			fp.blurb = jo.getString("blurb");
			fp.body = jo.getString("body");
			fp.commentsClosed = jo.getBoolean("comments_closed");
			fp.communityId = jo.getInt("community_id");
			fp.communityName = jo.getString("community_name");
			fp.hasPhoto = jo.getBoolean("has_photo");
			fp.id = jo.getInt("id");
			fp.numComments = jo.getInt("number_of_comments");
			fp.numRecs = jo.getInt("number_of_recs");
			fp.publishedOn = jo.getString("published_on");
			fp.summary = jo.getString("summary");
			fp.title = jo.getString("title");
			fp.type = jo.getString("type");
			fp.url = jo.getString("url");
			// Any source other than the recommended key maps to RECENT.
			if (source.equals(JSONParser.FANPOST_RECOMMENDED)) {
				fp.section = FanPost.FPType.RECOMMENDED;
			} else {
				fp.section = FanPost.FPType.RECENT;
			}
		} catch (JSONException ex) {
			Log.d("JSON", ex.getMessage());
			fp = null;
		}
		return fp;
	}

	/**
	 * Follows "ads", then the first element of "ad", then the first "creative"; an empty array at
	 * either step throws JSONException and gives null.
	 */
	public static Ad parseAd(String json) {
		Ad ad = null;
		try {
			ad = new Ad();
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONObject ao = jo.getJSONObject("ads");
			ao = ao.getJSONArray("ad").getJSONObject(0);
			ao = ao.getJSONArray("creative").getJSONObject(0);
			ad.imgUrl = ao.getString("media");
			// A height above 100 marks a full-screen ad: 320x480 is full-screen and 320x50 is not.
			ad.isFullScreen = ao.getInt("height") > 100;
			// Both sides are floats so the ratio keeps its fraction: 320/50 gives 6.4, not the
			// integer 6.
			float width = ao.getInt("width");
			float height = ao.getInt("height");
			ad.ratio = width/height;
			ad.alt = ao.optString("alt", "");
			// ao now points to the nested "tracking" object, so the two URLs below come from it
			// and not from the creative.
			ao = ao.getJSONObject("tracking");
			ad.impressionUrl = ao.getString("impression");
			ad.clickUrl = ao.getString("click");
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			ad = null;
		}

		return ad;
	}

	/**
	 * Each "time_of_latest_update" string becomes a Joda DateTime, in array order. Joda parses the
	 * string as ISO 8601 and throws IllegalArgumentException for any other form, which this catch
	 * does not handle.
	 */
	public static DateTime[] parseLatestUpdateTimes(String json) {
		DateTime[] dt = null;
		try {
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			JSONArray ja = jo.getJSONArray("updates");
			dt = new DateTime[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				JSONObject j = ja.getJSONObject(i);
				dt[i] = new DateTime(j.getString("time_of_latest_update"));
			}
		} catch (JSONException e) {
			Log.d("JSON", e.getMessage());
			dt = null;
		}
		return dt;
	}

}
