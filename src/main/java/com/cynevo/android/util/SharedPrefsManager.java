/*
 * Keeps app settings in a private SharedPreferences file, named by a string resource, behind one
 * shared instance. initialize must run before getInstance, which returns null until then. Each
 * call to initialize replaces the instance and resets the error-toast time and the big-ad flag.
 * Every setter writes through one shared Editor and commits at once. Some settings hold integer
 * lists as comma-separated strings, read and changed by the value-array methods.
 */
package com.cynevo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynevo.android.R;
import com.cynevo.android.model.Versions;

public class SharedPrefsManager {
	private SharedPreferences settings;
	private SharedPrefsManager(Context context) {
		String pref_file_name = context.getString(R.string.prefs_file);
		settings = context.getSharedPreferences(pref_file_name, Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	/**
	 * Created once in the constructor and reused by every setter, each of which commits
	 * synchronously.
	 */
	private SharedPreferences.Editor editor;
	private static SharedPrefsManager sharedPrefsManager;

	public static final String SETTING_SESSION_START = "session";
	public static final String SETTING_FIRST_RUN = "first_run";
	public static final String SETTING_TEAMS_VER = "teams_version";
	public static final String SETTING_LEAGUES_VER = "leagues_version";
	public static final String SETTING_COMMUNITIES_VER = "communities_version";
	public static final String SETTING_LAST_UPDATED = "last_updated";
	public static final String SETTING_TOKEN = "session_token";
	public static final String SETTING_LAST_ERROR_TOAST = "last_error_toast";
	public static final String SETTING_BIG_AD_SHOWN = "big_ad_shown";
	public static final String SETTING_FOLLOWING_UPDATES = "following_updates";
	
	public static SharedPrefsManager getInstance() {
		return sharedPrefsManager;
	}
	
	
	/**
	 * The resets run on every call, so the error-toast time goes back to 0 and the big-ad flag to
	 * false each time.
	 */
	public static void initialize(Context context) {
	    sharedPrefsManager = new SharedPrefsManager(context);
	    //reset on initialization
	    sharedPrefsManager.setLastErrorToast(0l);
	    sharedPrefsManager.setBigAdShown(false);
	}
	
		
	public void setVersions(Versions v) {
		editor.putInt(SETTING_TEAMS_VER, v.teams);
		// The display-leagues version is stored under the "leagues_version" key.
		editor.putInt(SETTING_LEAGUES_VER, v.displayLeagues);
		editor.putInt(SETTING_COMMUNITIES_VER, v.communities);
		editor.commit();
	}
	
	/**
	 * Missing keys read as 0, so every version is 0 before the first setVersions.
	 */
	public Versions getVersions() {
		Versions v = new Versions();
		v.teams = settings.getInt(SETTING_TEAMS_VER, 0);
		v.displayLeagues = settings.getInt(SETTING_LEAGUES_VER, 0);
		v.communities = settings.getInt(SETTING_COMMUNITIES_VER, 0);
		return v;
	}
	
	public String getLastUpdated() {
		return settings.getString(SETTING_LAST_UPDATED, null);
	}
	
	public void setLastUpdated(String date) {
		editor.putString(SETTING_LAST_UPDATED, date);
		editor.commit();
	}
	
	public String getSessionToken() {
		return settings.getString(SETTING_TOKEN, null);
	}
	
	public void setSessionToken(String token) {
		editor.putString(SETTING_TOKEN, token);
		editor.commit();
	}
	
	/**
	 * Reading the flag also changes it: when it reads true (the default), it stores false, so
	 * later calls return false.
	 */
	public boolean isFirstRun() {
		boolean firstRun = settings.getBoolean(SETTING_FIRST_RUN, true);
		if(firstRun) {
			editor.putBoolean(SETTING_FIRST_RUN, false);
			editor.commit();
		}
		return firstRun;
	}
	
	/**
	 * Defaults to true until setNewSession stores a value.
	 */
	public boolean isNewSession() {
		return settings.getBoolean(SETTING_SESSION_START, true);
	}
	
	public void setNewSession(boolean newSession) {
		editor.putBoolean(SETTING_SESSION_START, newSession);
		editor.commit();
		
	}

	public void setLastErrorToast(Long last_error_toast) {
		editor.putLong(SETTING_LAST_ERROR_TOAST, last_error_toast);
		editor.commit();
	}
	
	public long getLastErrorToast() {
		return settings.getLong(SETTING_LAST_ERROR_TOAST, 0);
		
	}
	
	public void setBigAdShown(boolean big_ad_shown) {
		editor.putBoolean(SETTING_BIG_AD_SHOWN, big_ad_shown);
		editor.commit();
	}
	
	public boolean getBigAdShown() {
		return settings.getBoolean(SETTING_BIG_AD_SHOWN, false);
	}

	/**
	 * Splits the stored string on commas and parses each token, so "3,7" gives {3, 7}, and a
	 * missing or empty setting gives an empty array. A non-numeric token throws
	 * NumberFormatException.
	 */
	public int[] getValueArray(String setting) {
		String value = settings.getString(setting, "");
		if(value.equals("")) {
			return new int[0];
		}
		String[] entries = value.split(",");
		int[] ret = new int[entries.length];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = Integer.parseInt(entries[i]);
		}
		return ret;
	}
	
	public int getFollowingUpdates() {
		return settings.getInt(SETTING_FOLLOWING_UPDATES, 0);
		
		
	}

	public void setFollowingUpdates(int numUpdates) {
		editor.putInt(SETTING_FOLLOWING_UPDATES, numUpdates);
		editor.commit();
	}
	
	/**
	 * Stores the values joined with commas, the form that getValueArray reads back.
	 */
	public void setValueArray(String setting, int[] val) {
		editor.putString(setting, Util.join(",", val));
		editor.commit();
	}
	
	public void addValue(String setting, int val, boolean allowDuplicates) {
		String value = settings.getString(setting, "");
		String val_str = Integer.toString(val);
		// Without duplicates, a value already stored as a whole token is not added again. For
		// example, adding 7 to "3,7" keeps "3,7"; with duplicates it stores "3,7,7".
		if(allowDuplicates || !(value.contains("," + val_str + ",") || value.equals(val_str) || value.startsWith(val_str + ",") || value.endsWith("," + val_str))) {
		    if(value.equals("")) {
			    value = Integer.toString(val);
		    } else {
			    value += "," + Integer.toString(val);
		    }
		    editor.putString(setting, value);
		    editor.commit();
		}
	}

	/**
	 * Removes val as a whole token from the middle, from the whole string, from the start or from
	 * the end. For example, removing 7 turns "3,7,9" into "3,9", "7,9" into "9", "3,7" into "3"
	 * and "7" into "". The result is committed even when nothing changed.
	 */
	public void removeValue(String setting, int val) {
		String value = settings.getString(setting, "");
		String val_str = Integer.toString(val);
		value = value.replace("," + val_str + ",", ",");
		if(value.equals(val_str)) {
			value = "";
		}
		if(value.startsWith(val_str + ",")) {
			value = value.substring(val_str.length() + 1);
		} 
		if(value.endsWith("," + val_str)) {
			value = value.substring(0,value.length() - (val_str.length() + 1));
		}
		editor.putString(setting, value);
		editor.commit();
	}

}
