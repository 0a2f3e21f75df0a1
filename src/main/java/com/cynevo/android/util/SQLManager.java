package com.cynevo.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynevo.android.model.Comment;
import com.cynevo.android.model.Community;
import com.cynevo.android.model.DisplayGroup;
import com.cynevo.android.model.DisplayLeague;
import com.cynevo.android.model.Entry;
import com.cynevo.android.model.FanPost;
import com.cynevo.android.model.FanPost.FPType;
import com.cynevo.android.model.League;
import com.cynevo.android.model.MobileCampaign;
import com.cynevo.android.model.Team;
import com.cynevo.android.model.Update;

import java.util.ArrayList;

public class SQLManager {

	private static final String DATABASE_NAME = "sbn.db";
	private static final int CURRENT_DATABASE_VERSION = 1;

	/**
	 * Feed type codes, stored as listType in EntryLists and as the second half of a FeedStates
	 * key; for example feedId 12 with FEED_TEAM gives the key "12,2".
	 */
	public static final int FEED_MAIN = 0;
	public static final int FEED_COMMUNITY = 1;
	public static final int FEED_TEAM = 2;
	public static final int FEED_DISPLAY_GROUP = 3;
	public static final int FEED_DISPLAY_LEAGUE = 4;

	/**
	 * Holds a SQL fragment in queryRoot and its current text in query; toString returns query, so
	 * an instance can be handed to Util.sqlValueSet next to plain values, as setFeedScroll and
	 * setFeedHasRefreshed do.
	 */
	public class SubqueryString {
		public String query;
		public String queryRoot;

		public SubqueryString(String q) {
			query = q;
			queryRoot = q;
		}

		/**
		 * Substitutes into queryRoot, not into the last result, so calls don't pile up: with root
		 * "(SELECT x FROM T WHERE id=%s)", include(7) gives "...id=7)" and a later include(8)
		 * gives "...id=8)". Every "%s" is replaced, and this is returned for chaining.
		 */
		public SubqueryString include(int p) {
			query = queryRoot.replace("%s", Integer.toString(p));
			return this;
		}

		@Override
		public String toString() {
			return query;
		}
	}

	/**
	 * The one writable connection, opened in the constructor; every statement in this class goes
	 * through it, and the synchronized blocks on this serialize most of that use.
	 */
	private SQLiteDatabase db;

	private static SQLManager instance;

	/**
	 * Builds the instance on the first call only; later calls keep it and ignore their context.
	 */
	public static void initialize(Context context) {
		if (instance == null)
			instance = new SQLManager(context);
	}

	public static SQLManager getInstance() {
		return instance;
	}

	/**
	 * getWritableDatabase creates the file and runs OpenHelper.onCreate when none exists.
	 * FeedStates is emptied on each construction, so scroll positions and refresh flags last only
	 * as long as this instance: until set again, getFeedScroll gives {0, 0} and
	 * getFeedHasRefreshed gives false.
	 */
	private SQLManager(Context context) {
		OpenHelper openHelper = new OpenHelper(context, DATABASE_NAME, null,
				CURRENT_DATABASE_VERSION);
		db = openHelper.getWritableDatabase();
		clearFeedStates();
	}

	/**
	 * Returns every stored league with its teams attached by leaguesFromCursor.
	 */
	public ArrayList<League> getLeagues() {
		synchronized (this) {
			Cursor c = db.rawQuery("SELECT * FROM Leagues", null);
			return leaguesFromCursor(c);
		}
	}

	/**
	 * The id must be stored: with no matching row the list is empty and get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public League getLeague(int id) {
		synchronized (this) {
			Cursor c = db.rawQuery("SELECT * FROM Leagues WHERE id = " + id,
					null);
			return leaguesFromCursor(c).get(0);
		}
	}

	/**
	 * Binds the id as an argument instead of concatenating it. Returns "" when no team has the id
	 * or when fullName is only whitespace, such as "  "; otherwise the name untrimmed. This method
	 * does not lock this.
	 */
	public String getTeamNameById(int teamId) {
		Cursor c = db.rawQuery("SELECT fullName FROM Teams WHERE id = ?",
				new String[] { Integer.toString(teamId) });
		String name;
		if (c.getCount() == 0) {
			c.close();
			return "";
		} else {
			c.moveToFirst();
			name = c.getString(0);
			c.close();
			if (name.trim().equals(""))
				return "";
		}
		return name;
	}

	public void updateLeagues(ArrayList<League> leagues) {
		synchronized (this) {
			db.beginTransaction();
			// Teams are deleted before Leagues so no team references a removed league inside the
			// transaction. The inserts below do not set inLineup, so the teams that were in the
			// lineup are put back in it after them.
			ArrayList<Team> lineup = getLineupTeams();
			clearLeagues();
			// Each team row takes leagueId from the league it is nested in, not from the Team
			// object.
			for (League l : leagues) {
				db.execSQL("INSERT INTO Leagues (id, path, abbreviation, name) VALUES (?, ?, ?, ?)",
						new Object[] { l.id, l.path, l.abbreviation, l.name });
				for (Team t : l.teams) {
					db.execSQL("INSERT INTO Teams (id, divisionOrder, firstName, divisionForDisplay, lastName, fullName, leagueId) VALUES (?, ?, ?, ?, ?, ?, ?)",
							new Object[] { t.id, t.divisionOrder,
									t.firstName, t.divisionForDisplay,
									t.lastName, t.name, l.id });
				}
			}
			// changeTeamsLineupStatus opens a nested transaction inside this one, so the reapplied
			// lineup commits or rolls back together with the inserts; old lineup teams whose ids
			// are no longer in the new data match no row and drop out.
			changeTeamsLineupStatus(true, lineup.toArray(new Team[lineup.size()]));
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	private void clearLeagues() {
		synchronized (this) {
			db.execSQL("DELETE FROM Teams");
			db.execSQL("DELETE FROM Leagues");
		}
	}

	/**
	 * Teams whose stored inLineup is 1, each read through teamsFromCursor, which closes the
	 * cursor.
	 */
	public ArrayList<Team> getLineupTeams() {
		synchronized (this) {
			Cursor c = db.rawQuery("SELECT * FROM Teams WHERE inLineup=1", null);
			return teamsFromCursor(c);
		}
	}

	/**
	 * Ids in the order getLineupTeams returns them; an empty array when nothing is in the lineup.
	 */
	public int[] getLineupTeamIds() {
		ArrayList<Team> teams = getLineupTeams();
		int[] tIds = new int[teams.size()];
		for (int i = 0; i < tIds.length; i++)
			tIds[i] = teams.get(i).id;
		return tIds;
	}

	/**
	 * Sets inLineup to 1 or 0 for each given team, matched by id; an id with no row changes
	 * nothing, and an empty argument list commits an empty transaction.
	 */
	public void changeTeamsLineupStatus(boolean inLineup, Team... teams) {
		synchronized (this) {
			int newStatus;
			if (inLineup)
				newStatus = 1;
			else
				newStatus = 0;

			db.beginTransaction();
			for (Team t : teams) {
				db.execSQL("UPDATE Teams SET inLineup=" + newStatus
						+ " WHERE id=" + t.id);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Reads all league rows and closes that cursor before running one Teams query per league, so
	 * the caller's cursor is done before the child queries start; teamsFromCursor closes each team
	 * cursor.
	 */
	private ArrayList<League> leaguesFromCursor(Cursor c) {
		ArrayList<League> leagues = new ArrayList<League>();
		int idIdx, nameIdx, abbrIdx, pathIdx;
		idIdx = c.getColumnIndex("id");
		nameIdx = c.getColumnIndex("name");
		abbrIdx = c.getColumnIndex("abbreviation");
		pathIdx = c.getColumnIndex("path");
		while (c.moveToNext()) {
			League l = new League();
			l.id = c.getInt(idIdx);
			l.name = c.getString(nameIdx);
			l.abbreviation = c.getString(abbrIdx);
			l.path = c.getString(pathIdx);
			leagues.add(l);
		}
		c.close();
		for (League l : leagues) {
			c = db.rawQuery("SELECT * FROM Teams WHERE leagueId=" + l.id, null);
			l.teams = teamsFromCursor(c);
			c.close();
		}
		return leagues;
	}

	/**
	 * Column indexes are looked up by name once, so this works with SELECT * in any column order.
	 * fullName goes into Team.name, and inLineup is true only for a stored 1.
	 */
	private ArrayList<Team> teamsFromCursor(Cursor c) {
		ArrayList<Team> teams = new ArrayList<Team>();
		int tIdIdx, finameIdx, funameIdx, lnameIdx, divIdx, divOrderIdx, luIdx;
		tIdIdx = c.getColumnIndex("id");
		finameIdx = c.getColumnIndex("firstName");
		funameIdx = c.getColumnIndex("fullName");
		lnameIdx = c.getColumnIndex("lastName");
		divIdx = c.getColumnIndex("divisionForDisplay");
		divOrderIdx = c.getColumnIndex("divisionOrder");
		luIdx = c.getColumnIndex("inLineup");
		while (c.moveToNext()) {
			Team t = new Team();
			t.id = c.getInt(tIdIdx);
			t.firstName = c.getString(finameIdx);
			t.name = c.getString(funameIdx);
			t.divisionForDisplay = c.getString(divIdx);
			t.lastName = c.getString(lnameIdx);
			t.divisionOrder = c.getInt(divOrderIdx);
			t.inLineup = (c.getInt(luIdx) == 1);
			teams.add(t);
		}
		c.close();
		return teams;
	}

	/**
	 * Every stored display league, each with its groups attached by displayLeaguesFromCursor.
	 */
	public ArrayList<DisplayLeague> getDisplayLeagues() {
		synchronized (this) {
			Cursor c = db.rawQuery("SELECT * FROM DisplayLeagues", null);
			return displayLeaguesFromCursor(c);
		}
	}

	/**
	 * As with getLeague, an unknown id leaves the list empty and get(0) throws.
	 */
	public DisplayLeague getDisplayLeague(int id) {
		synchronized (this) {
			Cursor c = db.rawQuery(
					"SELECT * FROM DisplayLeagues WHERE id = " + id, null);
			return displayLeaguesFromCursor(c).get(0);
		}
	}

	/**
	 * Reads one group by its own id; the group's displayLeagueId is not copied into the object,
	 * and an unknown id makes get(0) throw.
	 */
	public DisplayGroup getDisplayGroup(int id) {
		synchronized (this) {
			Cursor c = db.rawQuery(
					"SELECT * FROM DisplayGroups WHERE id = " + id, null);
			return displayGroupsFromCursor(c).get(0);
		}
	}

	public void updateDisplayLeagues(ArrayList<DisplayLeague> leagues) {
		synchronized (this) {
			db.beginTransaction();
			// Nothing is deleted first. Stored display leagues and groups missing from this list
			// stay as they are. INSERT OR REPLACE deletes the old row, so the subqueries read the
			// stored inLineup first and keep the lineup across refreshes.
			for (DisplayLeague dl : leagues) {
				db.execSQL("INSERT OR REPLACE INTO DisplayLeagues (id, display, position, name, inLineup) VALUES (?, ?, ?, ?, (SELECT inLineup FROM DisplayLeagues WHERE id = ?))",
						new Object[] { dl.id, dl.display, dl.position, dl.name, dl.id });
				// Each group is tied to its enclosing league through displayLeagueId; a group id
				// seen for the first time gets NULL for inLineup from the subquery.
				for (DisplayGroup dg : dl.displayGroups) {
					db.execSQL("INSERT OR REPLACE INTO DisplayGroups (id, display, position, name, displayLeagueId, inLineup) VALUES (?, ?, ?, ?, ?, (SELECT inLineup FROM DisplayGroups WHERE id = ?))",
							new Object[] { dg.id, dg.display, dg.position,
									dg.name, dl.id, dg.id });
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	@SuppressWarnings("unused")
	private void clearDisplayLeagues() {
		// Groups go before their leagues, the same order clearLeagues uses for teams.
		db.execSQL("DELETE FROM DisplayGroups");
		db.execSQL("DELETE FROM DisplayLeagues");
	}

	/**
	 * Each lineup league comes back with all of its groups attached, whether or not those groups
	 * are in the lineup themselves.
	 */
	public ArrayList<DisplayLeague> getLineupDisplayLeagues() {
		synchronized (this) {
			Cursor c = db.rawQuery(
					"SELECT * FROM DisplayLeagues WHERE inLineup=1", null);
			return displayLeaguesFromCursor(c);
		}
	}

	/**
	 * Ids in the order getLineupDisplayLeagues returns them; empty when none are in the lineup.
	 */
	public int[] getLineupDisplayLeagueIds() {
		ArrayList<DisplayLeague> dls = getLineupDisplayLeagues();
		int[] dlIds = new int[dls.size()];
		for (int i = 0; i < dlIds.length; i++)
			dlIds[i] = dls.get(i).id;
		return dlIds;
	}

	/**
	 * Groups in the lineup on their own flag, regardless of whether their league is in it.
	 */
	public ArrayList<DisplayGroup> getLineupDisplayGroups() {
		synchronized (this) {
			Cursor c = db.rawQuery(
					"SELECT * FROM DisplayGroups WHERE inLineup=1", null);
			return displayGroupsFromCursor(c);
		}
	}

	public int[] getLineupDisplayGroupIds() {
		ArrayList<DisplayGroup> dgs = getLineupDisplayGroups();
		int[] dgIds = new int[dgs.size()];
		for (int i = 0; i < dgIds.length; i++)
			dgIds[i] = dgs.get(i).id;
		return dgIds;
	}

	/**
	 * Same pattern as changeTeamsLineupStatus; a league's flag and its groups' flags are separate
	 * columns, so changing one leaves the other as it was.
	 */
	public void changeDisplayLeaguesLineupStatus(boolean inLineup,
			DisplayLeague... displayLeagues) {
		synchronized (this) {
			int newStatus;
			if (inLineup)
				newStatus = 1;
			else
				newStatus = 0;

			db.beginTransaction();
			for (DisplayLeague dl : displayLeagues) {
				db.execSQL("UPDATE DisplayLeagues SET inLineup=" + newStatus
						+ " WHERE id=" + dl.id);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Flags only the given groups, matched by id; missing ids change nothing.
	 */
	public void changeDisplayGroupsLineupStatus(boolean inLineup,
			DisplayGroup... displayGroups) {
		synchronized (this) {
			int newStatus;
			if (inLineup)
				newStatus = 1;
			else
				newStatus = 0;

			db.beginTransaction();
			for (DisplayGroup dg : displayGroups) {
				db.execSQL("UPDATE DisplayGroups SET inLineup=" + newStatus
						+ " WHERE id=" + dg.id);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Reads and closes the league cursor first, then runs one DisplayGroups query per league,
	 * whose cursor displayGroupsFromCursor closes. display and inLineup are true only for a stored
	 * 1.
	 */
	private ArrayList<DisplayLeague> displayLeaguesFromCursor(Cursor c) {
		ArrayList<DisplayLeague> displayLeagues = new ArrayList<DisplayLeague>();
		int dispIdx, posIdx, nameIdx, idIdx, luIdx;
		dispIdx = c.getColumnIndex("display");
		posIdx = c.getColumnIndex("position");
		nameIdx = c.getColumnIndex("name");
		idIdx = c.getColumnIndex("id");
		luIdx = c.getColumnIndex("inLineup");
		while (c.moveToNext()) {
			DisplayLeague l = new DisplayLeague();
			l.display = (c.getInt(dispIdx) == 1);
			l.position = c.getInt(posIdx);
			l.name = c.getString(nameIdx);
			l.id = c.getInt(idIdx);
			l.inLineup = (c.getInt(luIdx) == 1);
			displayLeagues.add(l);
		}
		c.close();
		for (DisplayLeague l : displayLeagues) {
			c = db.rawQuery(
					"SELECT * FROM DisplayGroups WHERE displayLeagueId=" + l.id,
					null);
			l.displayGroups = displayGroupsFromCursor(c);
		}
		return displayLeagues;
	}

	/**
	 * Used both for the per-league group lists and for direct group queries; the cursor is closed
	 * before returning.
	 */
	private ArrayList<DisplayGroup> displayGroupsFromCursor(Cursor c) {
		ArrayList<DisplayGroup> displayGroups = new ArrayList<DisplayGroup>();
		int gdispIdx, gposIdx, gnameIdx, gidIdx, luIdx;
		gdispIdx = c.getColumnIndex("display");
		gposIdx = c.getColumnIndex("position");
		gnameIdx = c.getColumnIndex("name");
		gidIdx = c.getColumnIndex("id");
		luIdx = c.getColumnIndex("inLineup");
		while (c.moveToNext()) {
			DisplayGroup g = new DisplayGroup();
			g.display = (c.getInt(gdispIdx) == 1);
			g.position = c.getInt(gposIdx);
			g.name = c.getString(gnameIdx);
			g.id = c.getInt(gidIdx);
			g.inLineup = (c.getInt(luIdx) == 1);
			displayGroups.add(g);
		}
		c.close();
		return displayGroups;
	}

	public ArrayList<Community> getCommunities() {
		synchronized (this) {
			Cursor c = db.rawQuery("SELECT * FROM Communities", null);
			return communitiesFromCursor(c);
		}
	}

	/**
	 * An unknown id gives an empty list, and get(0) then throws IndexOutOfBoundsException.
	 */
	public Community getCommunity(int id) {
		synchronized (this) {
			Cursor c = db.rawQuery("SELECT * FROM Communities WHERE id=" + id,
					null);
			ArrayList<Community> l = communitiesFromCursor(c);
			return l.get(0);
		}
	}

	public void updateCommunities(ArrayList<Community> communities) {
		synchronized (this) {
			db.beginTransaction();
			// The parsed communities are not in the lineup; those that were are put back after
			// the inserts.
			ArrayList<Community> lineup = getLineupCommunities();
			clearCommunities();
			for (Community c : communities) {
				// The subtitle is the fullName of the first listed team, looked up in Teams, so it
				// stays "" when teams is empty or that team isn't stored yet; the Teams table has
				// to be filled before this for a real subtitle.
				c.lineupSubtitle = "";
				if (c.teams.length > 0)
					c.lineupSubtitle = getTeamNameById(c.teams[0]);
				// The teams array is stored as text joined with ",", and communitiesFromCursor
				// splits it back on ",".
				db.execSQL("INSERT INTO Communities (id, type, teams, displayGroup, domain, name, displayLeague, displayGroupId, displayLeagueId, mainBackgroundColor, inLineup, subtitle) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { c.id, c.type,
								Util.join(",", c.teams), c.displayGroup,
								c.domain, c.name, c.displayLeague,
								c.displayGroupId, c.displayLeagueId,
								c.mainBackgroundColor, c.inLineup,
								c.lineupSubtitle });
			}
			changeCommunitiesLineupStatus(true, lineup.toArray(new Community[lineup.size()]));
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Has no lock of its own; it runs inside the synchronized block and transaction of
	 * updateCommunities.
	 */
	private void clearCommunities() {
		db.execSQL("DELETE FROM Communities");
	}

	public ArrayList<Community> getLineupCommunities() {
		synchronized (this) {
			Cursor c = db.rawQuery(
					"SELECT * FROM Communities WHERE inLineup=1", null);
			return communitiesFromCursor(c);
		}
	}

	/**
	 * Ids in the order getLineupCommunities returns them; empty when none are in the lineup.
	 */
	public int[] getLineupCommunityIds() {
		ArrayList<Community> comms = getLineupCommunities();
		int[] cIds = new int[comms.size()];
		for (int i = 0; i < cIds.length; i++)
			cIds[i] = comms.get(i).id;
		return cIds;
	}

	/**
	 * Sets inLineup for each given community by id; ids with no row are left alone.
	 */
	public void changeCommunitiesLineupStatus(boolean inLineup,
			Community... communities) {
		synchronized (this) {
			int newStatus;
			if (inLineup)
				newStatus = 1;
			else
				newStatus = 0;

			db.beginTransaction();
			for (Community c : communities) {
				db.execSQL("UPDATE Communities SET inLineup=" + newStatus
						+ " WHERE id=" + c.id);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * teams is rebuilt from the comma-joined text, lineupSubtitle comes from the subtitle column,
	 * and inLineup is true only for a stored 1.
	 */
	private ArrayList<Community> communitiesFromCursor(Cursor c) {
		ArrayList<Community> communities = new ArrayList<Community>();
		int typeIdx, teamsIdx, dgIdx, domIdx, nameIdx, idIdx, dlIdx, dgidIdx, dlidIdx, bgIdx, luIdx, stIdx;
		typeIdx = c.getColumnIndex("type");
		teamsIdx = c.getColumnIndex("teams");
		dgIdx = c.getColumnIndex("displayGroup");
		domIdx = c.getColumnIndex("domain");
		nameIdx = c.getColumnIndex("name");
		idIdx = c.getColumnIndex("id");
		dlIdx = c.getColumnIndex("displayLeague");
		dgidIdx = c.getColumnIndex("displayGroupId");
		dlidIdx = c.getColumnIndex("displayLeagueId");
		bgIdx = c.getColumnIndex("mainBackgroundColor");
		luIdx = c.getColumnIndex("inLineup");
		stIdx = c.getColumnIndex("subtitle");
		while (c.moveToNext()) {
			Community community = new Community();
			community.type = c.getString(typeIdx);
			community.teams = Util.splitToInts(c.getString(teamsIdx), ",");
			community.displayGroup = c.getString(dgIdx);
			community.domain = c.getString(domIdx);
			community.name = c.getString(nameIdx);
			community.id = c.getInt(idIdx);
			community.displayLeague = c.getString(dlIdx);
			community.displayGroupId = c.getInt(dgidIdx);
			community.displayLeagueId = c.getInt(dlidIdx);
			community.mainBackgroundColor = c.getString(bgIdx);
			community.inLineup = (c.getInt(luIdx) == 1);
			community.lineupSubtitle = c.getString(stIdx);
			communities.add(community);
		}
		c.close();
		return communities;
	}

	/**
	 * Checks Teams, DisplayLeagues, DisplayGroups and Communities in that order and stops at the
	 * first one with a count above zero. COUNT yields one row even for an empty table, so
	 * moveToFirst always has a row to read.
	 */
	public boolean hasItemsInLineup() {
		synchronized (this) {
			String[] tablesToQuery = new String[] { "Teams", "DisplayLeagues",
					"DisplayGroups", "Communities" };
			Cursor c;
			for (String table : tablesToQuery) {
				c = db.rawQuery(
						"SELECT COUNT(inLineup) AS numInLineup FROM " + table
								+ " WHERE inLineup=1", null);
				c.moveToFirst();
				if (c.getInt(c.getColumnIndex("numInLineup")) > 0) {
					c.close();
					return true;
				} else
					c.close();
			}
			return false;
		}
	}

	/**
	 * A limit above zero adds LIMIT; zero or a negative value returns every comment of the entry.
	 * Rows are read under the lock, and buildHierarchy then runs on the local list after the lock
	 * is released.
	 */
	public ArrayList<Comment> getComments(int entryId, int limit) {
		ArrayList<Comment> comments;
		synchronized (this) {
			String query = "SELECT * FROM Comments WHERE entryId=" + entryId;
			if (limit > 0)
				query += " LIMIT " + limit;
			Cursor c = db.rawQuery(query, null);
			comments = commentsFromCursor(c);
		}
		return Comment.buildHierarchy(comments);
	}

	/**
	 * Gives the highest stored comment id for the entry, or 0 when the cursor has no row.
	 */
	public int getLastComment(int entryId) {
		synchronized (this) {
			String query = "SELECT max(id) FROM Comments WHERE entryId = "
					+ entryId;
			// find id of latest comment from the resultant query
			int idNumber;
			Cursor c = db.rawQuery(query, null);

			if (c.moveToFirst())
				idNumber = c.getInt(0);
			else
				idNumber = 0;
			c.close();
			return idNumber;
		}
	}

	/**
	 * INSERT OR REPLACE matches on the UNIQUE id, so a refetched comment overwrites the stored
	 * row, read flag included, with the values in the Comment object; entryId comes from the
	 * argument, not from the Comment.
	 */
	public void addComments(ArrayList<Comment> comments, int entryId) {
		synchronized (this) {
			db.beginTransaction();
			for (Comment c : comments) {
				db.execSQL("INSERT OR REPLACE INTO Comments (id, entryId, title, createdOn, body, username, parentId, userId, read) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { c.id, entryId, c.title, c.createdOn,
								c.body, c.username, c.parentId, c.userId,
								c.read });
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public void setNumComments(int entryId, int numComments, boolean update) {
		synchronized (this) {
			if (update)
				// update numcomments in Updates table if the entry is an update
				db.execSQL("UPDATE Updates SET numComments = " + numComments
						+ " WHERE ID =" + entryId);
			else
				// update numcomments in Entries table
				db.execSQL("UPDATE Entries SET numComments = " + numComments
						+ " WHERE ID =" + entryId);
		}

	}

	/**
	 * Marks one comment read by its id; an unknown id changes nothing.
	 */
	public void setCommentRead(int commentId) {
		synchronized (this) {
			db.execSQL("UPDATE Comments SET read = 1 WHERE id =" + commentId);
		}
	}

	/**
	 * Marks every stored comment of the entry read in one statement.
	 */
	public void setAllCommentsRead(int entryId) {
		synchronized (this) {
			db.execSQL("UPDATE Comments SET read=1 WHERE id in (SELECT id FROM Comments WHERE entryId="
					+ entryId + ")");
		}
	}

	/**
	 * parentId and userId are read as ints, and read is true only for a stored 1.
	 */
	private ArrayList<Comment> commentsFromCursor(Cursor c) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		int idIdx, titleIdx, creIdx, bodyIdx, unmIdx, pIdIdx, uIdIdx, readIdx;
		idIdx = c.getColumnIndex("id");
		titleIdx = c.getColumnIndex("title");
		creIdx = c.getColumnIndex("createdOn");
		bodyIdx = c.getColumnIndex("body");
		unmIdx = c.getColumnIndex("username");
		pIdIdx = c.getColumnIndex("parentId");
		uIdIdx = c.getColumnIndex("userId");
		readIdx = c.getColumnIndex("read");
		while (c.moveToNext()) {
			Comment co = new Comment();
			co.id = c.getInt(idIdx);
			co.title = c.getString(titleIdx);
			co.createdOn = c.getString(creIdx);
			co.body = c.getString(bodyIdx);
			co.username = c.getString(unmIdx);
			co.parentId = c.getInt(pIdIdx);
			co.userId = c.getInt(uIdIdx);
			co.read = (c.getInt(readIdx) == 1);
			comments.add(co);
		}
		c.close();
		return comments;
	}

	/**
	 * Returns null when the entry isn't stored. limitUpdates true attaches at most the 10 newest
	 * updates by publishedOn; false attaches all of them.
	 */
	public Entry getEntry(int entryId, boolean limitUpdates) {
		synchronized (this) {
			Entry entry = null;
			Cursor c = db.rawQuery("SELECT * FROM Entries WHERE id=" + entryId,
					null);
			ArrayList<Entry> entries = entriesFromCursor(c, limitUpdates);
			if (entries.size() >= 1)
				entry = entries.get(0);
			return entry;
		}
	}

	// returns array of int containing ids of all updates stored in the SQL
	// db under streamId (including the main entry when all updates are stored)
	public int[] getStoredUpdateIds(int streamId) {
		// The entry must be stored: with no Entries row, moveToFirst finds nothing and getInt
		// throws CursorIndexOutOfBoundsException.
		synchronized (this) {

			Cursor temp = db
					.rawQuery("SELECT numUpdates FROM Entries WHERE id="
							+ streamId, null);
			temp.moveToFirst();
			int numUpdates = temp.getInt(0);
			temp.close();

			Cursor c = db.rawQuery(
					"SELECT id FROM Updates WHERE entryId=" + streamId, null);
			int[] ids;
			// if all updates are stored
			if (numUpdates == c.getCount()) {
				// Example: numUpdates 3 with stored update ids 101, 102 and 103 gives {101, 102,
				// 103, streamId}; with only 101 and 102 stored, the else branch gives {101, 102}.
				// The ids come in the query's order, since it has no ORDER BY.
				ids = new int[c.getCount() + 1];
				// fill ids with the ids of all stored updates
				for (int i = 0; i < ids.length - 1; i++) {
					c.moveToNext();
					ids[i] = c.getInt(0);
				}
				// add id of the main entry (should be last)
				ids[ids.length - 1] = streamId;
			} else { // add only ids of the main entry's updates
				ids = new int[c.getCount()];
				for (int i = 0; i < ids.length; i++) {
					c.moveToNext();
					ids[i] = c.getInt(0);
				}
			}
			c.close();
			return ids;
		}
	}

	/**
	 * Returns null when no update has this id.
	 */
	public Update getUpdate(int updateId) {
		synchronized (this) {
			Update update = null;
			Cursor c = db.rawQuery("SELECT * FROM Updates WHERE id=" + updateId,
					null);
			ArrayList<Update> updates = updatesFromCursor(c);
			if (updates.size() >= 1)
				update = updates.get(0);
			return update;
		}
	}

	/**
	 * Membership comes from EntryLists rows with fanPosts=0 for this list, sorted on the
	 * publishedOn text in descending order, and each entry carries at most 10 updates.
	 */
	public ArrayList<Entry> getEntries(int listId, int listType) {
		synchronized (this) {
			String subQuery = "SELECT entryId FROM EntryLists WHERE listId="
					+ listId + " AND listType=" + listType + " AND fanPosts=0";
			String query = "SELECT * FROM Entries WHERE id IN (" + subQuery
					+ ") ORDER BY publishedOn DESC";
			Cursor c = db.rawQuery(query, null);
			return entriesFromCursor(c, true);
		}
	}

	public void addEntries(ArrayList<Entry> entries) {
		synchronized (this) {
			db.beginTransaction();
			for (Entry e : entries) {
				// updatesRead isn't taken from the Entry: the subquery reads the stored value
				// before OR REPLACE deletes the row, so a count saved by updateFollowed survives
				// refreshes; a new entry gets NULL.
				db.execSQL("INSERT OR REPLACE INTO Entries (id, commentsClosed, type, initialTitle, body, summary, title, publishedOn, hasPhoto, communityId, communityName, numComments, blurb, url, authorName, numUpdates, updatesRead, excerpt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT updatesRead FROM Entries WHERE id = ?), ?)",
						new Object[] { e.id, e.commentsClosed, e.type,
								e.initialTitle, e.body, e.summary, e.title,
								e.publishedOn, e.hasPhoto, e.communityId,
								e.communityName, e.numComments, e.blurb,
								e.url, e.authorName, e.numUpdates, e.id,
								e.excerpt });
				for (Update u : e.updates) {
					// An update with a body replaces the whole stored row, body included.
					if (!u.body.equals("")) {
			db.execSQL("REPLACE INTO Updates (id, entryId, commentsClosed, type, summary, title, publishedOn, hasPhoto, communityId, communityName, numComments, blurb, url, authorName, body, excerpt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { u.id, e.id, u.commentsClosed, u.type, u.summary, u.title,
					u.publishedOn, u.hasPhoto, u.communityId, u.communityName, u.numComments, u.blurb,
					u.url, u.authorName, u.body, u.excerpt });
					} else {
					
								try {
								
									// An update with an empty body is inserted plainly; when its
									// id is already stored, the UNIQUE constraint makes execSQL
									// throw SQLException, and the catch refreshes only
									// numComments, so a stored body is never overwritten by an
									// empty one and the loop goes on.
									db.execSQL("INSERT INTO Updates (id, entryId, commentsClosed, type, summary, title, publishedOn, hasPhoto, communityId, communityName, numComments, blurb, url, authorName, body, excerpt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
											new Object[] { u.id, e.id, u.commentsClosed, u.type, u.summary, u.title,
											u.publishedOn, u.hasPhoto, u.communityId, u.communityName, u.numComments, u.blurb,
											u.url, u.authorName, u.body, u.excerpt });
								} catch (SQLException ex) {
									
									db.execSQL("UPDATE Updates SET numComments="+ u.numComments + " WHERE id="+u.id);
								}
							}
						
				
				}
		}
			db.setTransactionSuccessful();
			db.endTransaction();
	}
	}
	

	/**
	 * getUpdates runs for each row while this cursor is still open; its synchronized block
	 * re-enters the lock the caller already holds.
	 */
	private ArrayList<Entry> entriesFromCursor(Cursor c, boolean limitUpdates) {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		int idIdx, ccIdx, typeIdx, initIdx, bodyIdx, sumIdx, titleIndex, pubIdx, phoIdx, cIdIdx, cNaIdx, nCoIdx, bluIdx, urlIdx, authIdx, updIdx, urIdx, excIdx;
		idIdx = c.getColumnIndex("id");
		ccIdx = c.getColumnIndex("commentsClosed");
		typeIdx = c.getColumnIndex("type");
		initIdx = c.getColumnIndex("initialTitle");
		bodyIdx = c.getColumnIndex("body");
		sumIdx = c.getColumnIndex("summary");
		titleIndex = c.getColumnIndex("title");
		pubIdx = c.getColumnIndex("publishedOn");
		phoIdx = c.getColumnIndex("hasPhoto");
		cIdIdx = c.getColumnIndex("communityId");
		cNaIdx = c.getColumnIndex("communityName");
		nCoIdx = c.getColumnIndex("numComments");
		bluIdx = c.getColumnIndex("blurb");
		urlIdx = c.getColumnIndex("url");
		authIdx = c.getColumnIndex("authorName");
		updIdx = c.getColumnIndex("numUpdates");
		urIdx = c.getColumnIndex("updatesRead");
		excIdx = c.getColumnIndex("excerpt");
		while (c.moveToNext()) {
			Entry e = new Entry();
			e.id = c.getInt(idIdx);
			e.commentsClosed = (c.getInt(ccIdx) == 1);
			e.type = c.getString(typeIdx);
			e.initialTitle = c.getString(initIdx);
			e.summary = c.getString(sumIdx);
			e.title = c.getString(titleIndex);
			e.publishedOn = c.getString(pubIdx);
			e.hasPhoto = (c.getInt(phoIdx) == 1);
			e.communityId = c.getInt(cIdIdx);
			e.communityName = c.getString(cNaIdx);
			e.numComments = c.getInt(nCoIdx);
			e.blurb = c.getString(bluIdx);
			e.url = c.getString(urlIdx);
			e.authorName = c.getString(authIdx);
			e.body = c.getString(bodyIdx);
			e.updates = getUpdates(e.id, limitUpdates);
			e.numUpdates = c.getInt(updIdx);
			e.updatesRead = c.getInt(urIdx);
			e.excerpt = c.getString(excIdx);
			entries.add(e);
		}
		c.close();
		return entries;
	}

	@SuppressWarnings("unused")
	private void clearEntries() {
		synchronized (this) {
			db.execSQL("DELETE FROM Entries");
		}
	}

	/**
	 * Without append, this list's rows with fanPosts other than 1 are deleted first, so the list
	 * ends up as exactly these entries; with append they are added to the rows already there.
	 */
	public void updateEntryList(ArrayList<Entry> entries, int listId,
			int listType, boolean append) {
		synchronized (this) {
			db.beginTransaction();
			String values;
			if (!append)
				db.execSQL("DELETE FROM EntryLists WHERE listId=" + listId
						+ " AND listType=" + listType + " AND fanPosts != 1");
			for (Entry e : entries) {
				values = Util.sqlValueSet(e.id, listId, listType, false);
				// entryId is UNIQUE in EntryLists, so an entry listed under another list or type
				// is moved into this one instead of failing; one entry is in at most one list at a
				// time.
				db.execSQL("INSERT OR REPLACE INTO EntryLists (entryId, listId, listType, fanPosts) VALUES "
						+ values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public void updateMainEntryList(ArrayList<Entry> entries, boolean append) {
		// updateMainEntryList is equivalent to updateEntryList with these params
		updateEntryList(entries, 0, FEED_MAIN, append);
	}

	// returns int id of most recently stored update with a non-empty body
	// if there are no such updates under streamId in SQL db returns 0
	public int getMostRecentUpdateId(int streamId) {
		// NULL bodies also fail the != '' test, so they are skipped as well. With no matching row,
		// moveToFirst leaves the cursor before the first row and getInt throws
		// CursorIndexOutOfBoundsException, which is caught to return 0.
		synchronized (this) {
			int mostRecentId;
			String query = "SELECT id FROM Updates WHERE entryId=" + streamId
					+ " AND body != ''" + " ORDER BY id DESC" + " LIMIT 1";
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();
			try {
				mostRecentId = c.getInt(0);
				c.close();
			} catch (CursorIndexOutOfBoundsException e) {
				c.close();
				return 0;
			}
			return mostRecentId;
		}
	}

	/**
	 * Newest publishedOn first, capped at 10 rows when limitUpdates is set.
	 */
	private ArrayList<Update> getUpdates(int entryId, boolean limitUpdates) {
		synchronized (this) {
			String query = "SELECT * FROM Updates WHERE entryId=" + entryId
					+ " ORDER BY publishedOn DESC";
			if (limitUpdates)
				query = query + " LIMIT 10";
			Cursor c = db.rawQuery(query, null);
			return updatesFromCursor(c);
		}
	}

	/**
	 * Only ids above afterId, highest first, at most quantity rows: with stored ids 98 to 110,
	 * afterId 100 and quantity 5 give 110, 109, 108, 107, 106.
	 */
	public ArrayList<Update> getUpdates(int entryId, int afterId, int quantity) {
		synchronized (this) {
			String query = "SELECT * FROM Updates WHERE entryId=" + entryId
					+ " AND id > " + afterId + " ORDER BY id DESC " + "LIMIT "
					+ quantity;
			Cursor c = db.rawQuery(query, null);
			return updatesFromCursor(c);
		}
	}

	/**
	 * REPLACE overwrites stored rows, bodies included, unlike the empty-body path in addEntries;
	 * an update already stored under another entry is moved to entryId.
	 */
	public void addUpdates(ArrayList<Update> list, int entryId) {
		synchronized (this) {
			db.beginTransaction();
			for (Update u : list) {
			db.execSQL("REPLACE INTO Updates (id, entryId, commentsClosed, type, summary, title, publishedOn, hasPhoto, communityId, communityName, numComments, blurb, url, authorName, body, excerpt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { u.id, entryId, u.commentsClosed, u.type, u.summary, u.title,
					u.publishedOn, u.hasPhoto, u.communityId, u.communityName, u.numComments, u.blurb,
					u.url, u.authorName, u.body, u.excerpt });
			
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}

	/**
	 * Shared by getUpdate and both getUpdates overloads; commentsClosed and hasPhoto are true only
	 * for a stored 1.
	 */
	private ArrayList<Update> updatesFromCursor(Cursor c) {
		ArrayList<Update> updates = new ArrayList<Update>();
		int idIdx, ccIdx, typeIdx, sumIdx, titleIdx, pubIdx, phoIdx, cIdIdx, cNaIdx, nCoIdx, bluIdx, urlIdx, authIdx, bodIdx, excIdx;
		idIdx = c.getColumnIndex("id");
		ccIdx = c.getColumnIndex("commentsClosed");
		typeIdx = c.getColumnIndex("type");
		sumIdx = c.getColumnIndex("summary");
		titleIdx = c.getColumnIndex("title");
		pubIdx = c.getColumnIndex("publishedOn");
		phoIdx = c.getColumnIndex("hasPhoto");
		cIdIdx = c.getColumnIndex("communityId");
		cNaIdx = c.getColumnIndex("communityName");
		nCoIdx = c.getColumnIndex("numComments");
		bluIdx = c.getColumnIndex("blurb");
		urlIdx = c.getColumnIndex("url");
		authIdx = c.getColumnIndex("authorName");
		bodIdx = c.getColumnIndex("body");
		excIdx = c.getColumnIndex("excerpt");
		while (c.moveToNext()) {
			Update u = new Update();
			u.id = c.getInt(idIdx);
			u.commentsClosed = (c.getInt(ccIdx) == 1);
			u.type = c.getString(typeIdx);
			u.summary = c.getString(sumIdx);
			u.title = c.getString(titleIdx);
			u.publishedOn = c.getString(pubIdx);
			u.hasPhoto = (c.getInt(phoIdx) == 1);
			u.communityId = c.getInt(cIdIdx);
			u.communityName = c.getString(cNaIdx);
			u.numComments = c.getInt(nCoIdx);
			u.blurb = c.getString(bluIdx);
			u.url = c.getString(urlIdx);
			u.authorName = c.getString(authIdx);
			u.body = c.getString(bodIdx);
			u.excerpt = c.getString(excIdx);
			updates.add(u);
		}
		c.close();
		return updates;
	}

	/**
	 * Returns null when no fan post has this id.
	 */
	public FanPost getFanPost(int postId) {
		synchronized (this) {
			FanPost post = null;
			Cursor c = db.rawQuery("SELECT * FROM FanPosts WHERE id=" + postId,
					null);
			ArrayList<FanPost> posts = fanPostsFromCursor(c);
			if (posts.size() >= 1)
				post = posts.get(0);
			return post;
		}
	}

	/**
	 * Only EntryLists rows marked fanPosts=1 for this list count, sorted on the publishedOn text
	 * in descending order.
	 */
	public ArrayList<FanPost> getFanPosts(int listId, int listType) {
		synchronized (this) {
			String subQuery = "SELECT entryId FROM EntryLists WHERE listId="
					+ listId + " AND listType=" + listType + " AND fanPosts=1";
			String query = "SELECT * FROM FanPosts WHERE id IN (" + subQuery
					+ ") ORDER BY publishedOn DESC";
			Cursor c = db.rawQuery(query, null);
			return fanPostsFromCursor(c);
		}
	}

	/**
	 * section is stored as 1 for RECOMMENDED and 0 for any other value; OR REPLACE on the UNIQUE
	 * id refreshes posts that are already stored.
	 */
	public void addFanPosts(ArrayList<FanPost> posts) {
		synchronized (this) {
			db.beginTransaction();
			for (FanPost f : posts) {
				int i;
				if (f.section == FPType.RECOMMENDED)
					i = 1;
				else
					i = 0;
				db.execSQL("INSERT OR REPLACE INTO FanPosts (id, type, communityId, hasPhoto, url, title, communityName, summary, body, numComments, publishedOn, numRecs, authorName, commentsClosed, blurb, section) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { f.id, f.type, f.communityId,
								f.hasPhoto, f.url, f.title, f.communityName,
								f.summary, f.body, f.numComments,
								f.publishedOn, f.numRecs, f.authorName,
								f.commentsClosed, f.blurb, i });
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * section reads back as RECOMMENDED only for a stored 1; any other value, NULL included,
	 * becomes RECENT.
	 */
	public ArrayList<FanPost> fanPostsFromCursor(Cursor c) {
		ArrayList<FanPost> posts = new ArrayList<FanPost>();
		int idIdx, typeIdx, cIdIdx, phoIdx, urlIdx, titleIdx, cNaIdx, sumIdx, bodyIdx, nCoIdx, pubIdx, nRecIdx, authIdx, ccIdx, bluIdx, secIdx;
		idIdx = c.getColumnIndex("id");
		typeIdx = c.getColumnIndex("type");
		cIdIdx = c.getColumnIndex("communityId");
		phoIdx = c.getColumnIndex("hasPhoto");
		urlIdx = c.getColumnIndex("url");
		titleIdx = c.getColumnIndex("title");
		cNaIdx = c.getColumnIndex("communityName");
		sumIdx = c.getColumnIndex("summary");
		bodyIdx = c.getColumnIndex("body");
		nCoIdx = c.getColumnIndex("numComments");
		pubIdx = c.getColumnIndex("publishedOn");
		nRecIdx = c.getColumnIndex("numRecs");
		authIdx = c.getColumnIndex("authorName");
		ccIdx = c.getColumnIndex("commentsClosed");
		bluIdx = c.getColumnIndex("blurb");
		secIdx = c.getColumnIndex("section");
		while (c.moveToNext()) {
			FanPost f = new FanPost();
			f.id = c.getInt(idIdx);
			f.type = c.getString(typeIdx);
			f.communityId = c.getInt(cIdIdx);
			f.hasPhoto = (c.getInt(phoIdx) == 1);
			f.url = c.getString(urlIdx);
			f.title = c.getString(titleIdx);
			f.communityName = c.getString(cNaIdx);
			f.summary = c.getString(sumIdx);
			f.numComments = c.getInt(nCoIdx);
			f.publishedOn = c.getString(pubIdx);
			f.numRecs = c.getInt(nRecIdx);
			f.authorName = c.getString(authIdx);
			f.commentsClosed = (c.getInt(ccIdx) == 1);
			f.blurb = c.getString(bluIdx);
			f.body = c.getString(bodyIdx);
			f.section = ((c.getInt(secIdx) == 1) ? FPType.RECOMMENDED
					: FPType.RECENT);
			posts.add(f);
		}
		c.close();
		return posts;
	}

	/**
	 * The list's fan post rows are always deleted first, so after the commit the list holds
	 * exactly these posts; there is no append mode here.
	 */
	public void updateFanPostList(ArrayList<FanPost> posts, int listId,
			int listType) {
		synchronized (this) {
			db.beginTransaction();
			db.execSQL("DELETE FROM EntryLists WHERE listId=" + listId
					+ " AND listType=" + listType + " AND fanPosts = 1");
			String values;
			for (FanPost f : posts) {
				values = Util.sqlValueSet(f.id, listId, listType, true);
				// Because entryId is UNIQUE, OR REPLACE moves a post already listed elsewhere
				// into this list instead of failing.
				db.execSQL("INSERT OR REPLACE INTO EntryLists (entryId, listId, listType, fanPosts) VALUES "
						+ values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}

	}

	/**
	 * Reads every stored campaign; the dates stay as the stored text.
	 */
	public ArrayList<MobileCampaign> getMobileCampaigns() {
		synchronized (this) {
			Cursor c = db.rawQuery("SELECT * FROM MobileCampaigns", null);
			ArrayList<MobileCampaign> campaigns = new ArrayList<MobileCampaign>();
			int edIdx, imgIdx, sdIdx, rimgIdx, nameIdx, idIdx;
			edIdx = c.getColumnIndex("endDate");
			imgIdx = c.getColumnIndex("regularImageUrl");
			sdIdx = c.getColumnIndex("startDate");
			rimgIdx = c.getColumnIndex("retinaImageUrl");
			nameIdx = c.getColumnIndex("name");
			idIdx = c.getColumnIndex("id");
			while (c.moveToNext()) {
				MobileCampaign m = new MobileCampaign();
				m.endDate = c.getString(edIdx);
				m.regularImageUrl = c.getString(imgIdx);
				m.startDate = c.getString(sdIdx);
				m.retinaImageUrl = c.getString(rimgIdx);
				m.name = c.getString(nameIdx);
				m.id = c.getInt(idIdx);
				campaigns.add(m);
			}
			c.close();
			return campaigns;
		}
	}

	/**
	 * Plain INSERT against the UNIQUE id and no transaction: a campaign whose id is already stored
	 * throws, and the campaigns before it in the list stay inserted. clearMobileCampaigns empties
	 * the table.
	 */
	public void addMobileCampaigns(ArrayList<MobileCampaign> campaigns) {
		synchronized (this) {
			for (MobileCampaign mc : campaigns) {
				db.execSQL("INSERT INTO MobileCampaigns (id, endDate, regularImageUrl, startDate, retinaImageUrl, name) VALUES (?, ?, ?, ?, ?, ?)",
						new Object[] { mc.id, mc.endDate, mc.regularImageUrl,
								mc.startDate, mc.retinaImageUrl, mc.name });
			}
		}
	}

	public void clearMobileCampaigns() {
		synchronized (this) {
			db.execSQL("DELETE FROM MobileCampaigns");
		}
	}

	/**
	 * Ids in the order the query returns them; an empty array when nothing is followed.
	 */
	public int[] getFollowedEntryIds() {
		synchronized (this) {
			Cursor c = db.rawQuery("SELECT entryId FROM Following", null);
			int[] entryIds = new int[c.getCount()];
			for (int i = 0; i < entryIds.length; i++) {
				c.moveToNext();
				entryIds[i] = c.getInt(0);
			}
			c.close();
			return entryIds;
		}
	}

	/**
	 * Followed ids with no Entries row don't appear; each entry carries at most 10 updates.
	 */
	public ArrayList<Entry> getFollowedEntries() {
		synchronized (this) {
			String query = "SELECT * FROM Entries WHERE id IN (SELECT entryId FROM Following)";
			Cursor c = db.rawQuery(query, null);
			return entriesFromCursor(c, true);
		}
	}

	/**
	 * Removes only the follow mark; the entry and its updates stay stored.
	 */
	public void removeFollowed(int entryId) {
		synchronized (this) {
			db.execSQL("DELETE FROM Following WHERE entryId=" + entryId);
		}
	}

	/**
	 * INSERT OR REPLACE on the UNIQUE entryId, so following the same entry twice keeps one row.
	 */
	public void addFollowed(int entryId) {
		synchronized (this) {
			String values;
			values = Util.sqlValueSet(entryId);
			db.execSQL("INSERT OR REPLACE INTO Following (entryId) VALUES "
					+ values);
		}
	}

	/**
	 * Writes Entries.updatesRead, which addEntries preserves when the entry is stored again; an
	 * entry that isn't stored is not affected.
	 */
	public void updateFollowed(int entryId, int updatesRead) {
		synchronized (this) {
			db.execSQL("UPDATE Entries SET updatesRead=" + updatesRead
					+ " WHERE id=" + entryId);
		}
	}

	public void setFeedScroll(int feedId, int feedType, int position, int offset) {
		String feedAndType = feedId + "," + feedType;
		synchronized (this) {
			// The subquery reads the stored sessionRefresh for this key so that the INSERT OR
			// REPLACE, which deletes the old row, can carry the flag over; for a key not seen
			// before it yields NULL.
			SubqueryString preserveRefresh = new SubqueryString(
					"(SELECT sessionRefresh FROM FeedStates WHERE feedAndType='"
							+ feedAndType + "')");
			String values = Util.sqlValueSet(feedAndType, position, offset,
					preserveRefresh);
			db.execSQL("INSERT OR REPLACE INTO FeedStates (feedAndType, position, offset, sessionRefresh) VALUES "
					+ values);
		}
	}

	/**
	 * Returns {position, offset}, or {0, 0} when the key has no row, as after construction clears
	 * FeedStates.
	 */
	public int[] getFeedScroll(int feedId, int feedType) {
		int[] scroll = new int[2];
		String feedAndType = feedId + "," + feedType;
		synchronized (this) {
			Cursor c = db.rawQuery(
					"SELECT position, offset FROM FeedStates WHERE feedAndType='"
							+ feedAndType + "'", null);
			if (c.getCount() < 1) {
				scroll[0] = 0;
				scroll[1] = 0;
			} else {
				c.moveToFirst();
				scroll[0] = c.getInt(0);
				scroll[1] = c.getInt(1);
			}
			c.close();
		}
		return scroll;
	}

	/**
	 * False when the key has no row; true only when sessionRefresh is stored as 1.
	 */
	public boolean getFeedHasRefreshed(int feedId, int feedType) {
		boolean hasRefreshed = false;
		String feedAndType = feedId + "," + feedType;
		synchronized (this) {
			Cursor c = db
					.rawQuery(
							"SELECT sessionRefresh FROM FeedStates WHERE feedAndType='"
									+ feedAndType + "'", null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (c.getInt(0) == 1)
					hasRefreshed = true;
				else
					hasRefreshed = false;
			}
			c.close();
		}
		return hasRefreshed;
	}

	public void setFeedHasRefreshed(int feedId, int feedType) {
		synchronized (this) {
			String feedAndType = feedId + "," + feedType;
			// Mirrors setFeedScroll: these subqueries keep the stored position and offset while
			// sessionRefresh is set to true; on the first call for a key they find no row and
			// yield NULL.
			SubqueryString preservePos = new SubqueryString(
					"(SELECT position FROM FeedStates WHERE feedAndType='"
							+ feedAndType + "')");
			SubqueryString preserveOffset = new SubqueryString(
					"(SELECT offSet FROM FeedStates WHERE feedAndType='"
							+ feedAndType + "')");
			String values = Util.sqlValueSet(feedAndType, preservePos,
					preserveOffset, true);
			db.execSQL("INSERT OR REPLACE INTO FeedStates (feedAndType, position, offset, sessionRefresh) VALUES "
					+ values);
		}
	}

	/**
	 * Keeps the 200 entries that sort last on the publishedOn text. Example: 250 stored gives
	 * numToDelete 50, so the first 50 ids in ascending order are read, then those entries, their
	 * updates and their comments are deleted in one transaction; with 200 or fewer, nothing is
	 * deleted.
	 */
	public void cleanUp() {
		synchronized (this) {
			Cursor c = db.rawQuery(
					"SELECT id FROM Entries ORDER BY publishedOn ASC", null);
			int numToDelete = c.getCount() - 200;
			if (numToDelete > 0) {
				int[] entryIds = new int[c.getCount() - 200];
				for (int i = 0; i < entryIds.length; i++) {
					c.moveToNext();
					entryIds[i] = c.getInt(0);
				}
				db.beginTransaction();
				for (int id : entryIds) {
					db.execSQL("DELETE FROM Entries WHERE id = " + id);
					db.execSQL("DELETE FROM Updates WHERE entryId = " + id);
					db.execSQL("DELETE FROM Comments WHERE entryId = " + id);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			c.close();
		}
	}

	/**
	 * Called only from the constructor, before the instance is handed out, so it needs no lock.
	 */
	private void clearFeedStates() {
		db.execSQL("DELETE FROM FeedStates");
	}

	/**
	 * Inner class, so it can reach the enclosing SQLManager's fields.
	 */
	private class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each table has an autoincrement _id key plus a separate UNIQUE business key (id,
			// entryId or feedAndType), and the INSERT OR REPLACE and plain INSERT statements above
			// conflict on that key.
			db.execSQL("CREATE TABLE Leagues (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, path TEXT, abbreviation TEXT, name TEXT)");
			db.execSQL("CREATE TABLE Teams (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, firstName TEXT, divisionForDisplay TEXT, divisionOrder INTEGER, lastName TEXT, fullName TEXT, leagueId INTEGER, inLineup INTEGER, FOREIGN KEY(leagueId) REFERENCES Leagues(id))");
			db.execSQL("CREATE TABLE DisplayLeagues (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, display INTEGER, position INTEGER, name TEXT, inLineup INTEGER)");
			db.execSQL("CREATE TABLE DisplayGroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, display INTEGER, position INTEGER, name TEXT, inLineup INTEGER, displayLeagueId INTEGER, FOREIGN KEY(displayLeagueId) REFERENCES DisplayLeagues(id))");
			db.execSQL("CREATE TABLE Communities (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, type TEXT, teams TEXT, "
					+ " displayGroup TEXT, domain TEXT, name TEXT, displayLeague TEXT, mainBackgroundColor TEXT, displayGroupId INTEGER, displayLeagueId INTEGER, inLineup INTEGER, subtitle TEXT, FOREIGN KEY(displayGroupId) REFERENCES DisplayGroups(id), FOREIGN KEY(displayLeagueId) REFERENCES DisplayLeagues(id))");
			db.execSQL("CREATE TABLE MobileCampaigns (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, name TEXT, regularImageUrl TEXT, retinaImageUrl TEXT, startDate TEXT, endDate TEXT)");
			db.execSQL("CREATE TABLE Following (_id INTEGER PRIMARY KEY AUTOINCREMENT, entryId INTEGER UNIQUE)");
			db.execSQL("CREATE TABLE Entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, commentsClosed INTEGER, type TEXT,"
					+ " initialTitle TEXT, body TEXT, summary TEXT, title TEXT, publishedOn TEXT, hasPhoto INTEGER, communityId INTEGER,"
					+ " communityName TEXT, numComments INTEGER, blurb TEXT, url TEXT, authorName TEXT, numUpdates INTEGER, updatesRead INTEGER, excerpt TEXT)");
			db.execSQL("CREATE TABLE Updates (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, entryId INTEGER, commentsClosed INTEGER, type TEXT,"
					+ " summary TEXT, title TEXT, publishedOn TEXT, hasPhoto INTEGER, communityId INTEGER,"
					+ " communityName TEXT, numComments INTEGER, blurb TEXT, url TEXT, authorName TEXT, body TEXT, excerpt TEXT, FOREIGN KEY (entryId) REFERENCES Entries(id))");
			db.execSQL("CREATE TABLE Comments (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, entryId INTEGER, title TEXT, createdOn TEXT, body TEXT, username TEXT, parentId INTEGER, userId INTEGER, read INTEGER)");
			db.execSQL("CREATE TABLE EntryLists (_id INTEGER PRIMARY KEY AUTOINCREMENT, entryId INTEGER UNIQUE, listId INTEGER, listType INTEGER, fanPosts INTEGER)");
			db.execSQL("CREATE TABLE FanPosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, type TEXT, communityId INTEGER,"
					+ " hasPhoto INTEGER, url TEXT, title TEXT, communityName TEXT, summary TEXT, body TEXT, numComments INTEGER,"
					+ " publishedOn TEXT, numRecs INTEGER, authorName TEXT, commentsClosed INTEGER, blurb TEXT, section INTEGER)");
			db.execSQL("CREATE TABLE FeedStates (_id INTEGER PRIMARY KEY AUTOINCREMENT, feedAndType TEXT UNIQUE, position INTEGER, offset INTEGER, sessionRefresh INTEGER)");
		}

		/**
		 * This method has no db parameter, so db here is the enclosing SQLManager's connection; it
		 * is closed before the helper's own close runs.
		 */
		@Override
		public synchronized void close() {
			if (db != null)
				db.close();
			super.close();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
