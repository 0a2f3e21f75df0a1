/*
 * Sets up the app-wide singletons when the process starts and runs the background refreshes that
 * keep the local SQL store current. SplashActivity calls doDataInitialization, whose InitTask
 * seeds packaged data on first run, compares stored and remote version numbers, downloads only the
 * categories that moved on, and then replaces the mobile campaigns. FullContentTask fetches recent
 * entries for a set of streams and then broadcasts BROADCAST_ACTION, which TabsFrag listens for.
 * Both tasks report connection failures through toastConnectionError, which throttles the toast
 * using a time kept in shared prefs.
 */
package com.cynevo.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cynevo.android.model.Ad;
import com.cynevo.android.model.Community;
import com.cynevo.android.model.DisplayLeague;
import com.cynevo.android.model.Entry;
import com.cynevo.android.model.League;
import com.cynevo.android.model.MobileCampaign;
import com.cynevo.android.model.Query;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.model.Versions;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.util.Util;
import com.cynevo.android.widget.SBNTextView;
import com.willowtreeapps.android.shared.OAKImageLoader;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class SBNApplication extends Application {

	/**
	 * Action of the broadcast sent at the end of every FullContentTask, whether it succeeded or
	 * not; TabsFrag registers for it to refresh its unread count.
	 */
	public static String BROADCAST_ACTION = "com.cynevo.android.broadcastdownload";
	
	/**
	 * Cached singleton references, set in onCreate and used by the background tasks below.
	 */
	SharedPrefsManager sharedPrefs;
	SBNApi api;
	SQLManager sql;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// initialize singletons here.
		SharedPrefsManager.initialize(this);
		sharedPrefs = SharedPrefsManager.getInstance();
		
		SBNApi.initialize(this);
		api = SBNApi.getInstance();
		
		// Ad.initialize takes the api instance, so SBNApi has to be set up before this line.
		Ad.initialize(api);
		
		SQLManager.initialize(this);
		sql = SQLManager.getInstance();
		
		SBNTextView.loadFonts(this);
		
		OAKImageLoader.initialize(this, 4);
	}
	
	public boolean isNetworkAvailable() {

	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // False both when there is no active network and when one exists but is not connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public void doDataInitialization(boolean firstRun) {
		
		sharedPrefs.setNewSession(true);
		
		new InitTask().execute(firstRun);
		
	}
	
	
	/** This task loads the packaged teams, communities and display leagues on first run.
	 * It then gets the remote versions object and, for each version number greater than
	 * the one stored in SharedPrefs, downloads the new data and adds it to SQL.
	 * Finally it downloads the latest mobile campaigns and adds them to SQL.
	 */
	private class InitTask extends AsyncTask<Boolean, Void, Void> {
		
		private boolean error = false;
		
		@Override
		protected Void doInBackground(Boolean... params) {
			// On first run the packaged JSON seeds the tables and the packaged versions are
			// stored, so the remote check below downloads only categories newer than what was
			// packaged.
			if (params[0]) {
				String json = Util.readRawTextFile(SBNApplication.this, R.raw.pack_communities);
				ArrayList<Community> communities = JSONParser.parseCommunityIndex(json);
				ArrayList<DisplayLeague> displayLeagues = JSONParser.parseDisplayLeagueIndex(
						Util.readRawTextFile(SBNApplication.this, R.raw.pack_display_leagues));
				ArrayList<League> leagues = JSONParser.parseTeams(
						Util.readRawTextFile(SBNApplication.this, R.raw.pack_teams));
				Versions packVersions = JSONParser.parseVersions(
						Util.readRawTextFile(SBNApplication.this, R.raw.pack_versions));
				sql.updateLeagues(leagues);
				sql.updateCommunities(communities);
				sql.updateDisplayLeagues(displayLeagues);
				sharedPrefs.setVersions(packVersions);
			}
			if (isNetworkAvailable()) {
				Versions myVersions = sharedPrefs.getVersions();
				Versions versions = null;
				try {
					versions = JSONParser.parseVersions(api.versionsIndex(null).executeInThread());
				} catch (Query.ConnectionException e) {
					// fall back to the stored versions so nothing gets updated
					versions = myVersions;
					error = true;
				}
				// A category is downloaded only when its remote number is higher: stored teams 3
				// and remote teams 5 fetches teams, while equal numbers skip it.
				if (myVersions.teams < versions.teams) {
					try {
						String json = api.teamsIndex(null).executeInThread();
						ArrayList<League> leagues = JSONParser.parseTeams(json);
						sql.updateLeagues(leagues);
					} catch (Query.ConnectionException e) {
						error = true;
					}
				}
				if (myVersions.communities < versions.communities) {
					try {
						String json = api.communitiesIndex(null).executeInThread();
						ArrayList<Community> communities = JSONParser.parseCommunityIndex(json);
						sql.updateCommunities(communities);
					} catch (Query.ConnectionException e) {
						error = true;
					}
				}
				if (myVersions.displayLeagues < versions.displayLeagues) {
					try {
						String json = api.displayLeaguesIndex(null).executeInThread();
						ArrayList<DisplayLeague> leagues = JSONParser.parseDisplayLeagueIndex(json);
						sql.updateDisplayLeagues(leagues);
					} catch (Query.ConnectionException e) {
						error = true;
					}
				}
				sharedPrefs.setVersions(versions);
				try {
					String json = api.mobileCampaigns(null).executeInThread();
					ArrayList<MobileCampaign> campaigns = JSONParser.parseMobileCampaign(json);
					// Old campaigns are cleared only after the download and parse succeed, so a
					// connection failure leaves the previous campaigns in place.
					sql.clearMobileCampaigns();
					sql.addMobileCampaigns(campaigns);
					// The retina image URLs are pre-cached so SplashActivity can take the current
					// campaign's image from the cache on a later launch.
					String[] campaignUrls = new String[campaigns.size()];
					for (int i = 0; i < campaignUrls.length; i++) {
						campaignUrls[i] = campaigns.get(i).retinaImageUrl;
					}
					OAKImageLoader.preCache(campaignUrls);
				} catch (Query.ConnectionException e) {
					error = true;
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			// onPostExecute runs on the main thread, where the toast can be shown.
			if (error) toastConnectionError();
		}
	}
	
	public void getFullContent(int[] streams) {
		new FullContentTask(streams).execute();
	}
	
	/**
	 * Shared by every FullContentTask, so only one recent-updates download and insert runs at a
	 * time.
	 */
	final static Object fullDataLock = new Object();
	
	public class FullContentTask extends AsyncTask<Void, Void, Void> {

		int[] streams;
		boolean error = false;
		
		public FullContentTask(int[] streams) {
			this.streams = streams;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (fullDataLock) {
				Query q = api.recentUpdates(streams, null);
				try {
					String str = q.executeInThread();
					ArrayList<Entry> entries = JSONParser.parseEntryIndex(str);
					sql.addEntries(entries);
				} catch (Query.ConnectionException e) {
					error = true;
				}
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if (error) {
				toastConnectionError(); 
			}
			// Sent even after an error, so listeners refresh from whatever is already in SQL.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION);
			sendBroadcast(broadcast);
		}
	}
	
	public void toastConnectionError() {
		long currTime = System.currentTimeMillis();
		// Allows at most one toast per 60000 ms, tracked in shared prefs: with the last toast at 0
		// ms, an error at 45000 ms stays silent, while one at 61000 ms shows and resets the time.
		if (currTime - sharedPrefs.getLastErrorToast() > 60000) {
			Toast.makeText(this, "Error connecting to server.", Toast.LENGTH_SHORT).show();
			sharedPrefs.setLastErrorToast(currTime);
		}
	}
}
