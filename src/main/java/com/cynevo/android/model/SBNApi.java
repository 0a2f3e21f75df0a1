/*
 * Builds request URLs for the remote API and wraps each one in a Query with an HTTP method and
 * callback, which the caller then runs. initialize must be called first: it creates the single
 * shared instance from string resources and installs a thread-safe HTTP client on Query, and
 * getInstance returns null until then. Every endpoint method goes through buildQueryString, which
 * adds the API key and client version and, for secure GET calls, the session token. Calls that
 * need a login run tokenCheck first, which reloads the token from SharedPrefsManager so that the
 * URL or the POST args see the current value.
 */
package com.cynevo.android.model;

import android.content.Context;
import android.util.Log;

import com.cynevo.android.R;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SBNApi {

	private String baseUrl;
	private String apiKey;
	/**
	 * Cached copy of the stored session token, refreshed by isLoggedIn and tokenCheck. Null means
	 * no login, and buildQueryString reads this cached value rather than the stored one.
	 */
	private String apiSessionToken;
	private String clientVersion;
	private String userAgent;
	/**
	 * Set once by initialize and never reset, so later initialize calls keep the resource strings
	 * read from the first Context.
	 */
	private static SBNApi sbnApi;
	private SharedPrefsManager sPrefs;
	/**
	 * Fetched in entriesIndex, and only when community ids are given.
	 */
	private SQLManager sql;
	
	/**
	 * The client setup runs on every call, not just the first, so each call replaces the
	 * HttpClient held by Query with a new one. The user agent always comes from the first
	 * instance.
	 */
	public static SBNApi initialize(Context c) {
		if (sbnApi == null) {
			sbnApi = new SBNApi(c);
		}
		// One hostname verifier is shared by the Apache socket factory and, further down, the
		// HttpsURLConnection default.
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);

		DefaultHttpClient client = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();
		// Both schemes are registered so one client can serve the https URLs from secure calls and
		// the http URLs from the rest, including the ad requests.
		registry.register(new Scheme("https", socketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Reads userAgent from the singleton, which the null check above has already created.
		HttpProtocolParams.setUserAgent(params, sbnApi.userAgent);

		// and create a ThreadSafeConnManager, too
		client.setParams(params);
		// A plain DefaultHttpClient uses a single-connection manager. The thread-safe manager lets
		// Query objects on several threads share one client.
		ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(client
				.getParams(), registry);

		// The first client only holds the params. This second client, built on the pooled manager
		// with those params, is the one handed to Query.
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client
				.getParams());
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier); 
		Query.setHttpClient(httpClient);

		return sbnApi;
	}
	
	public static SBNApi getInstance(){
		return sbnApi;
	}
	
	/**
	 * Reads configuration from string resources and keeps whatever SharedPrefsManager.getInstance
	 * returns at this moment.
	 */
	private SBNApi(Context c) {
		baseUrl = c.getString(R.string.base_url);
		apiKey = c.getString(R.string.api_key);
		clientVersion = c.getString(R.string.client_version);
		userAgent = c.getString(R.string.user_agent);
		sPrefs = SharedPrefsManager.getInstance();
	}

	/**
	 * Re-reads the stored token on each call, so a logout elsewhere shows up here. It also updates
	 * the cached field as a side effect.
	 */
	public boolean isLoggedIn() {
		apiSessionToken = sPrefs.getSessionToken();
		return apiSessionToken != null;
	}

	/**
	 * Throws instead of returning false, so login-only calls stop before they build a URL or body
	 * that would carry a null token.
	 */
	private void tokenCheck() throws NotLoggedInException {
		apiSessionToken = sPrefs.getSessionToken();
		if (apiSessionToken == null) {
			throw new NotLoggedInException("API Session Token is not set.");
		}
	}
	/**************************************************************
	 * API CALLS
	 **************************************************************/

	public Query commentsOnlyIds(int entryId, QueryCallback callback) {
		String qs = buildQueryString("entries/" + entryId
				+ "/comments/only_ids", false, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	/**
	 * A negative limit leaves the parameter out. afterId is always sent, so limit 10 with afterId
	 * 0 yields limit=10 and after_id=0, in map order.
	 */
	public Query commentsIndex(int entryId, int limit, int afterId,
			QueryCallback callback) {
		HashMap<String, String> args = new HashMap<String, String>();
		if (limit >= 0) {
			args.put("limit", Integer.toString(limit));
		}
		args.put("after_id", Integer.toString(afterId));
		String qs = buildQueryString("entries/" + entryId + "/comments", false,
				false, args);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query commentsCreate(int entryId, int pid, String title, String body,
			QueryCallback callback) throws IllegalArgumentException,
			NotLoggedInException {
		// Rejects the call only when both title and body are null or whitespace. If one field is
		// blank the call goes through, and that field is stored as given, even when it is null.
		if ((title == null || title.trim().equals(""))
				&& (body == null || body.trim().equals(""))) {
			throw new IllegalArgumentException(
					"Title and Body may not be empty.");
		}
		tokenCheck();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("title", title);
		args.put("body", body);
		args.put("api_key", apiKey);
		args.put("android_client_version", clientVersion);
		args.put("api_session_token", apiSessionToken);
		Log.d("TEST", clientVersion);
		// A pid of -1 marks a top-level comment, so no parent_id is sent.
		if (pid != -1) {
			args.put("parent_id", Integer.toString(pid));
		}
		// A secure POST with null args yields a bare https URL with no query. The key, version and
		// token travel in the args map passed to Query.
		String qs = buildQueryString("entries/" + entryId + "/comments/", true,
				true, null);
		Log.d("COMMENT", "----Comment Sent");
		Query query = new Query(qs, "POST", callback, args);
		return query;
	}

	public Query communitiesIndex(QueryCallback callback) {
		String qs = buildQueryString("communities", false, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query displayLeaguesIndex(QueryCallback callback) {
		String qs = buildQueryString("display_leagues", false, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query moreUpdates(int lastUpdateId, int streamId,
			QueryCallback callback) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("stream_id", Integer.toString(streamId));
		args.put("update_id", Integer.toString(lastUpdateId));
		String qs = buildQueryString("entries/more_updates_following", false,
				false, args);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query recentUpdates(int[] streamIds, QueryCallback callback) {
		HashMap<String, String> args = new HashMap<String, String>();
		// Util.join is given a percent-encoded comma as the separator, producing one stream_ids[]
		// value.
		String streamIdString = Util.join("%2C", streamIds);
		args.put("stream_ids[]", streamIdString);
		String qs = buildQueryString("entries/recent_updates_for", false,
				false, args);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query entriesIndex(int page, int[] displayLeagueIds,
			boolean fullContent, int[] teamIds, boolean mainContent,
			int[] displayGroupIds, int[] mainContentCommunityIds,
			QueryCallback callback) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("page", Integer.toString(page));
		if (displayLeagueIds != null) {
			String displayLeagueIdString = Util.join("%2C", displayLeagueIds);
			args.put("display_league_ids[]", displayLeagueIdString);
		}
		// Boolean flags are sent only when true, so false and absent look the same in the URL.
		if (fullContent) {
			args.put("full_content", Boolean.toString(fullContent));
		}
		if (teamIds != null) {
			String teamIdString = Util.join("%2C", teamIds);
			args.put("team_ids[]", teamIdString);
		}
		if (mainContent) {
			args.put("main_content", Boolean.toString(mainContent));
		}
		if (displayGroupIds != null) {
			String displayGroupIdString = Util.join("%2C", displayGroupIds);
			args.put("display_group_ids[]", displayGroupIdString);
		}
		if (mainContentCommunityIds != null) {
			int i = 0;
			sql = SQLManager.getInstance();
			ArrayList<Integer> mainC = new ArrayList<Integer>();
			ArrayList<Integer> blogC = new ArrayList<Integer>();
			// blogs and other communities go out as separate parameters
			for(Integer comId:mainContentCommunityIds){
				// Each id is looked up in the local database to read its type. With ids {3, 8}
				// where 8 is a Blog, 8 goes to blog_ids[] and 3 goes to community_ids[].
				Community c = sql.getCommunity(comId);
				if(c.type.equals("Blog")){
					blogC.add(comId);
				}else{
					mainC.add(comId);
				}
			}
			// A list that ends up empty adds no parameter at all.
			if(blogC.size()>0){
				int[] blogCA = new int[blogC.size()];
				for(i = 0;i<blogCA.length;i++){
					blogCA[i] = blogC.get(i);
				}
				String mainCommunityIdString = Util.join("%2C", blogCA);
				args.put("blog_ids[]", mainCommunityIdString);
			}
			if(mainC.size()>0){
				int[] mainCA = new int[mainC.size()];
				for(i = 0;i<mainCA.length;i++){
					mainCA[i] = mainC.get(i);
				}
				String mainCommunityIdString = Util.join("%2C", mainCA);
				args.put("community_ids[]", mainCommunityIdString);
			}
		}
		String qs = buildQueryString("entries", false, false, args);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query entriesPhotos(int entryId, int width, int height,
			QueryCallback callback) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("entry_id", Integer.toString(entryId));
		args.put("width", Integer.toString(width));
		args.put("height", Integer.toString(height));
		String qs = buildQueryString("entries/photos", false, false, args);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	/**
	 * Returns the URL itself rather than a Query. It adds png format and compression on top of the
	 * entriesPhotos parameters.
	 */
	public String entryPhotoUrl(int entryId, int width, int height) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("entry_id", Integer.toString(entryId));
		args.put("width", Integer.toString(width));
		args.put("height", Integer.toString(height));
		args.put("format", "png");
		args.put("compress", "true");

		String url = buildQueryString("entries/photos", false, false, args);

		return url;
	}

	public Query entriesMembership(int entryId, QueryCallback callback)
			throws NotLoggedInException {
		tokenCheck();
		String qs = buildQueryString("entries/" + entryId + "/membership",
				true, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query membershipsIndex(int communityId, QueryCallback callback)
			throws NotLoggedInException {
		tokenCheck();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("community_id", Integer.toString(communityId));
		String qs = buildQueryString("memberships", true, false, args);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query membershipsIndex(QueryCallback callback)
			throws NotLoggedInException {
		tokenCheck();
		String qs = buildQueryString("memberships", true, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query membershipsCreate(int communityId, QueryCallback callback)
			throws NotLoggedInException {
		tokenCheck();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("community_id", Integer.toString(communityId));
		// The credentials go into the body args because buildQueryString adds none for a secure
		// POST with null args.
		args.put("api_session_token", apiSessionToken);
		args.put("api_key", apiKey);
		args.put("android_client_version", clientVersion);
		String qs = buildQueryString("memberships", true, true, null);
		Query query = new Query(qs, "POST", callback, args);
		return query;
	}

	public Query mobileCampaigns(QueryCallback callback) {
		String qs = buildQueryString("mobile_campaigns", false, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query teamsIndex(QueryCallback callback) {
		String qs = buildQueryString("teams", false, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query userShow(QueryCallback callback) throws NotLoggedInException {
		tokenCheck();
		String qs = buildQueryString("user", true, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query versionsIndex(QueryCallback callback) {
		String qs = buildQueryString("versions", false, false, null);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query fanpostsIndex(int communityId, QueryCallback callback) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("blog_id", Integer.toString(communityId));

		String qs = buildQueryString("fanposts", false, false, args);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	public Query ad(boolean largeBanner, QueryCallback callback) {
		// Picks one of two fixed ad unit ids by banner size and builds the URL directly. It skips
		// buildQueryString, so no key, version or token is attached.
		int aUnit = 31482;
		if (largeBanner) {
			aUnit = 31912;
		}

		String qs = "http://adserver.example/w/1.0/arj?auid=" + aUnit;
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	/**
	 * Takes a complete URL as given and passes a null callback.
	 */
	public Query adImpression(String url) {
		Query query = new Query(url, "GET", null);
		return query;
	}

	public Query streamsLastUpdates(int[] streamIds, QueryCallback callback) {
		HashMap<String, String> args = new HashMap<String, String>();
		// Unlike the other list parameters, this one joins with a literal comma and uses a key
		// without brackets.
		args.put("stream_ids", Util.join(",", streamIds));
		String qs = buildQueryString("entries/time_of_latest_update_for", false,
				false, args);
		Query query = new Query(qs, "GET", callback);
		return query;
	}

	private String buildQueryString(String resource, boolean secure,
			boolean isPost, HashMap<String, String> args) {
		StringBuilder sb = new StringBuilder();

		if (secure) {
			sb.append("https://");
		} else {
			sb.append("http://");
		}

		sb.append(baseUrl);
		sb.append(resource);

		// Key order follows HashMap iteration, which is unspecified. The key and version always
		// come after the caller's args.
		if (args != null) {
			String[] keys = new String[args.size()];
			args.keySet().toArray(keys);
			for (int i = 0; i < keys.length; i++) {
				if (i == 0) {
					sb.append("?");
				} else {
					sb.append("&");
				}
				sb.append(keys[i]).append("=").append(args.get(keys[i]));
			}

			sb.append("&");
			sb.append("api_key=").append(apiKey);
			sb.append("&");
			sb.append("android_client_version=").append(clientVersion);
		} else if (isPost == false) {
			sb.append("?api_key=").append(apiKey);
			sb.append("&");
			sb.append("android_client_version=").append(clientVersion);
		}

		// Secure GETs append the cached token, so userShow ends with
		// api_key=K&android_client_version=V&api_session_token=T. A secure POST with args would
		// still get the key and version in the URL, but no token.
		if (secure && isPost == false) {
			sb.append("&");
			sb.append("api_session_token=").append(apiSessionToken);
		}

		return sb.toString();
	}

	/**
	 * An inner, non-static, checked exception, so callers of login-only methods must handle it.
	 */
	public class NotLoggedInException extends Exception {
		public NotLoggedInException(String string) {
			super(string);
		}
	}

}
