/*
 * Stand-in for the app's server, its ad server and its sign-in page, none of which can be had here.
 * One small server on the JDK's com.sun.net.httpserver, run inside the test or start JVM: http on
 * 127.0.0.1:80 and https on 127.0.0.1:443 (key from -Dstub.keystore). Every answer is computed
 * from the request and the data file stubs/data.json (-Dstub.data), in the JSON shapes the app's
 * JSONParser reads. Users sign in with the names and passwords of the data file.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	private static final int PAGE_SIZE = 10;
	private static final String PASSWORD = "changeit";
	private static StubServer instance;

	private final JSONObject data;
	private final long startTime = System.currentTimeMillis() / 1000 * 1000;
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<String, Integer> impressions = new HashMap<String, Integer>();
	private final List<JSONObject> memberships = new ArrayList<JSONObject>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private int adSerial;

	/** Starts the server once for this JVM and returns it. */
	public static synchronized StubServer start() throws Exception {
		if (instance == null) {
			instance = new StubServer();
		}
		return instance;
	}

	private StubServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data",
				"stubs/data.json"))), StandardCharsets.UTF_8));
		for (JSONObject m : list(data.getJSONArray("memberships"))) memberships.add(m);
		for (JSONObject c : list(data.getJSONArray("comments"))) comments.add(c);
		for (JSONObject u : list(data.getJSONArray("users"))) users.add(u);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore",
				"target/stub-server.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", this::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	/** How many impressions the ad server got for the ad unit auid. */
	public synchronized int impressions(String auid) {
		return impressions.getOrDefault(auid, 0);
	}

	/* ---------------------------------------------------------------- dispatch */

	private static final class Answer {
		final int status;
		final String type;
		final byte[] body;
		final String location;

		Answer(int status, String type, byte[] body, String location) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.location = location;
		}
	}

	private static Answer json(Object value) {
		return new Answer(200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private static Answer status(int code) {
		return new Answer(code, "text/plain", ("" + code).getBytes(StandardCharsets.UTF_8), null);
	}

	private static Answer html(int code, String page) {
		return new Answer(code, "text/html", page.getBytes(StandardCharsets.UTF_8), null);
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		try {
			Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			a = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), params);
		} catch (Exception e) {
			e.printStackTrace();
			a = status(500);
		}
		ex.getResponseHeaders().set("Content-Type", a.type);
		if (a.location != null) ex.getResponseHeaders().set("Location", a.location);
		ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
		ex.getResponseBody().write(a.body);
		ex.close();
	}

	private static final Pattern ENTRY_PATH = Pattern.compile("/api/entries/(\\d+)/(comments/only_ids|comments/?|membership)");
	private static final Pattern CAMPAIGN_IMAGE = Pattern.compile("/campaigns/(\\d+)/\\w+\\.png");
	private static final Pattern AD_MEDIA = Pattern.compile("/media/(\\d+)\\.png");

	private synchronized Answer route(String method, String path, Map<String, String> p) throws Exception {
		boolean post = "POST".equals(method);
		Matcher m = ENTRY_PATH.matcher(path);
		if (m.matches()) {
			int id = Integer.parseInt(m.group(1));
			if (m.group(2).equals("comments/only_ids")) return commentIds(id);
			if (m.group(2).startsWith("comments")) return post ? postComment(id, p) : commentIndex(id, p);
			return entryMembership(id, p);
		}
		if ((m = CAMPAIGN_IMAGE.matcher(path)).matches()) {
			JSONObject c = byId(list(data.getJSONArray("campaigns")), Integer.parseInt(m.group(1)));
			if (c == null) return status(404);
			return png(c.getInt("width"), c.getInt("height"), new Color(30, 90, c.getInt("id") % 256));
		}
		if ((m = AD_MEDIA.matcher(path)).matches()) {
			JSONObject ad = data.getJSONObject("ads").getJSONObject(m.group(1));
			return png(ad.getInt("width"), ad.getInt("height"), new Color(0, 120, 60));
		}
		switch (path) {
		case "/api/versions": return json(data.getJSONObject("versions"));
		case "/api/teams": return json(new JSONObject().put("leagues", data.getJSONArray("leagues")));
		case "/api/communities": return communities();
		case "/api/display_leagues": return json(new JSONObject().put("display_leagues", data.getJSONArray("display_leagues")));
		case "/api/mobile_campaigns": return campaigns();
		case "/api/entries": return entryIndex(p);
		case "/api/entries/recent_updates_for": return streams(ints(p.get("stream_ids[]")), Integer.MAX_VALUE);
		case "/api/entries/more_updates_following":
			return streams(new int[] { Integer.parseInt(p.get("stream_id")) }, Integer.parseInt(p.get("update_id")));
		case "/api/entries/time_of_latest_update_for": return latestUpdateTimes(ints(p.get("stream_ids")));
		case "/api/entries/photos":
			return png(clamp(p.get("width")), clamp(p.get("height")), colorFor(Integer.parseInt(p.get("entry_id"))));
		case "/api/memberships": return post ? createMembership(p) : membershipIndex(p);
		case "/api/user": return user(p);
		case "/api/fanposts": return fanposts(Integer.parseInt(p.get("blog_id")));
		case "/w/1.0/arj": return ad(p.get("auid"));
		case "/imp":
			impressions.merge(p.get("auid"), 1, Integer::sum);
			return status(200);
		case "/click": return html(200, "<html><body>Thanks for your interest.</body></html>");
		case "/sessions/new": return html(200, form("Sign in", "/sessions"));
		case "/signup": return post ? signUp(p) : html(200, form("Sign up", "/signup"));
		case "/sessions": return signIn(p);
		default: return status(404);
		}
	}

	/* ---------------------------------------------------------------- helpers */

	private static Map<String, String> parseForm(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static int[] ints(String csv) {
		if (csv == null || csv.trim().isEmpty()) return new int[0];
		String[] parts = csv.split(",");
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i].trim());
		return out;
	}

	private static Set<Integer> intSet(String csv) {
		Set<Integer> set = new HashSet<Integer>();
		for (int i : ints(csv)) set.add(i);
		return set;
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
		return out;
	}

	private String time(long millisAgo) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(startTime - millisAgo));
	}

	private String publishedOn(JSONObject o) {
		return time(o.optLong("minutes_ago") * 60000L);
	}

	private static int clamp(String size) {
		return Math.max(1, Math.min(2000, Integer.parseInt(size)));
	}

	private static Color colorFor(int id) {
		return Color.getHSBColor((id * 37 % 360) / 360f, 0.5f, 0.8f);
	}

	private static Answer png(int width, int height, Color color) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Answer(200, "image/png", out.toByteArray(), null);
	}

	/** The item with the given id, or null. */
	private static JSONObject byId(List<JSONObject> items, int id) throws JSONException {
		for (JSONObject o : items) {
			if (o.getInt("id") == id) return o;
		}
		return null;
	}

	/** The id after the highest of the items. */
	private static int nextId(List<JSONObject> items) throws JSONException {
		int id = 0;
		for (JSONObject o : items) id = Math.max(id, o.getInt("id"));
		return id + 1;
	}

	private JSONObject community(int id) throws JSONException {
		return byId(list(data.getJSONArray("communities")), id);
	}

	private JSONObject entry(int id) throws JSONException {
		return byId(list(data.getJSONArray("entries")), id);
	}

	/** The community an entry, update or fan post belongs to, or -1. */
	private int communityOf(int articleId) throws JSONException {
		for (JSONObject e : list(data.getJSONArray("entries"))) {
			if (e.getInt("id") == articleId) return e.getInt("community_id");
			for (JSONObject u : updatesOf(e)) {
				if (u.getInt("id") == articleId) return e.getInt("community_id");
			}
		}
		for (JSONObject f : list(data.getJSONArray("fanposts"))) {
			if (f.getInt("id") == articleId) return f.getInt("community_id");
		}
		return -1;
	}

	private JSONObject userById(int id) throws JSONException {
		return byId(users, id);
	}

	/** The signed-in user of the request's api_session_token, or null. */
	private JSONObject userOf(Map<String, String> p) throws JSONException {
		Integer id = tokens.get(p.get("api_session_token"));
		return id == null ? null : userById(id);
	}

	private JSONObject membershipOf(int userId, int communityId) throws JSONException {
		for (JSONObject m : memberships) {
			if (m.getInt("user_id") == userId && m.getInt("community_id") == communityId) return m;
		}
		return null;
	}

	private int commentCount(int articleId) throws JSONException {
		int n = 0;
		for (JSONObject c : comments) {
			if (c.getInt("article_id") == articleId) n++;
		}
		return n;
	}

	/* ---------------------------------------------------------------- lists */

	private Answer communities() throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : list(data.getJSONArray("communities"))) {
			JSONObject o = new JSONObject(c.toString());
			JSONArray teams = new JSONArray();
			for (int i = 0; i < c.getJSONArray("teams").length(); i++) {
				teams.put(new JSONObject().put("id", c.getJSONArray("teams").getInt(i)));
			}
			o.put("teams", teams);
			out.put(o);
		}
		return json(out);
	}

	private Answer campaigns() throws JSONException {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		JSONArray out = new JSONArray();
		for (JSONObject c : list(data.getJSONArray("campaigns"))) {
			String images = "http://localhost/campaigns/" + c.getInt("id");
			out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
					.put("start_date", day.format(new Date(startTime - 86400000L)))
					.put("end_date", day.format(new Date(startTime + 30 * 86400000L)))
					.put("regular_image_url", images + "/regular.png")
					.put("retina_image_url", images + "/retina.png"));
		}
		return json(out);
	}

	/* ---------------------------------------------------------------- entries */

	private JSONObject updateJson(JSONObject e, JSONObject u, boolean withBody) throws JSONException {
		JSONObject o = new JSONObject().put("id", u.getInt("id")).put("type", "update")
				.put("title", u.getString("title")).put("summary", u.getString("excerpt"))
				.put("blurb", u.getString("excerpt")).put("excerpt", u.getString("excerpt"))
				.put("published_on", publishedOn(u)).put("has_photo", u.getBoolean("has_photo"))
				.put("comments_closed", false).put("community_id", e.getInt("community_id"))
				.put("community_name", community(e.getInt("community_id")).getString("name"))
				.put("number_of_comments", commentCount(u.getInt("id")))
				.put("url", "http://" + community(e.getInt("community_id")).getString("domain") + "/updates/" + u.getInt("id"))
				.put("author_name", u.getString("author_name"));
		if (withBody) o.put("body", u.getString("body"));
		return o;
	}

	/** The updates of a stream, newest first. */
	private List<JSONObject> updatesOf(JSONObject e) throws JSONException {
		List<JSONObject> updates = list(e.optJSONArray("updates") == null ? new JSONArray() : e.getJSONArray("updates"));
		updates.sort(Comparator.comparingInt(u -> -u.optInt("id")));
		return updates;
	}

	/**
	 * An entry; a stream carries a page of its updates, newest first: those with ids below
	 * olderThan, with their bodies when withBodies.
	 */
	private JSONObject entryJson(JSONObject e, int olderThan, boolean withBodies) throws JSONException {
		JSONObject c = community(e.getInt("community_id"));
		List<JSONObject> updates = updatesOf(e);
		JSONArray page = new JSONArray();
		for (JSONObject u : updates) {
			if (u.getInt("id") < olderThan && page.length() < PAGE_SIZE) page.put(updateJson(e, u, withBodies));
		}
		return new JSONObject().put("id", e.getInt("id")).put("type", e.getString("type"))
				.put("title", e.getString("title")).put("initial_title", e.optString("initial_title", ""))
				.put("summary", e.getString("summary")).put("blurb", e.getString("blurb"))
				.put("body", e.getString("body")).put("excerpt", e.getString("summary"))
				.put("published_on", updates.isEmpty() ? publishedOn(e) : publishedOn(updates.get(0)))
				.put("has_photo", e.getBoolean("has_photo")).put("comments_closed", e.getBoolean("comments_closed"))
				.put("number_of_updates", updates.size()).put("updates", page)
				.put("community_id", c.getInt("id")).put("community_name", c.getString("name"))
				.put("number_of_comments", commentCount(e.getInt("id")))
				.put("url", "http://" + c.getString("domain") + "/" + e.getInt("id"))
				.put("author_name", e.getString("author_name"));
	}

	private Answer entryIndex(Map<String, String> p) throws JSONException {
		Set<Integer> leagues = intSet(p.get("display_league_ids[]"));
		Set<Integer> teams = intSet(p.get("team_ids[]"));
		Set<Integer> groups = intSet(p.get("display_group_ids[]"));
		Set<Integer> blogs = intSet(p.get("blog_ids[]"));
		Set<Integer> comms = intSet(p.get("community_ids[]"));
		boolean filtered = !(leagues.isEmpty() && teams.isEmpty() && groups.isEmpty() && blogs.isEmpty() && comms.isEmpty());
		List<JSONObject> matching = new ArrayList<JSONObject>();
		for (JSONObject e : list(data.getJSONArray("entries"))) {
			JSONObject c = community(e.getInt("community_id"));
			boolean teamMatch = false;
			for (int i = 0; i < c.getJSONArray("teams").length(); i++) {
				teamMatch |= teams.contains(c.getJSONArray("teams").getInt(i));
			}
			if (!filtered || teamMatch || ("Blog".equals(c.getString("type")) ? blogs : comms).contains(c.getInt("id"))
					|| leagues.contains(c.optInt("display_league_id", -1))
					|| groups.contains(c.optInt("display_group_id", -1))) {
				matching.add(entryJson(e, Integer.MAX_VALUE, false));
			}
		}
		matching.sort(Comparator.comparing((JSONObject o) -> o.optString("published_on")).reversed());
		int page = Integer.parseInt(p.getOrDefault("page", "1"));
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matching.size(), page * PAGE_SIZE); i++) out.put(matching.get(i));
		return json(new JSONObject().put("entries", out));
	}

	/** The streams asked for, each with the page of its updates older than olderThan, with bodies. */
	private Answer streams(int[] ids, int olderThan) throws JSONException {
		JSONArray out = new JSONArray();
		for (int id : ids) {
			JSONObject e = entry(id);
			if (e != null) out.put(entryJson(e, olderThan, true));
		}
		return json(new JSONObject().put("entries", out));
	}

	private Answer latestUpdateTimes(int[] ids) throws JSONException {
		JSONArray out = new JSONArray();
		for (int id : ids) {
			JSONObject e = entry(id);
			List<JSONObject> updates = e == null ? new ArrayList<JSONObject>() : updatesOf(e);
			String time = e == null ? time(0) : updates.isEmpty() ? publishedOn(e) : publishedOn(updates.get(0));
			out.put(new JSONObject().put("id", id).put("time_of_latest_update", time));
		}
		return json(new JSONObject().put("updates", out));
	}

	private Answer fanposts(int blogId) throws JSONException {
		JSONArray recommended = new JSONArray();
		JSONArray recent = new JSONArray();
		List<JSONObject> posts = list(data.getJSONArray("fanposts"));
		posts.sort(Comparator.comparingLong(f -> f.optLong("minutes_ago")));
		for (JSONObject f : posts) {
			if (f.getInt("community_id") != blogId) continue;
			JSONObject c = community(blogId);
			JSONObject o = new JSONObject().put("id", f.getInt("id")).put("type", "fanpost")
					.put("title", f.getString("title")).put("summary", f.getString("summary"))
					.put("blurb", f.getString("blurb")).put("body", f.getString("body"))
					.put("author_name", f.getString("author_name")).put("published_on", publishedOn(f))
					.put("has_photo", f.getBoolean("has_photo")).put("comments_closed", f.getBoolean("comments_closed"))
					.put("community_id", blogId).put("community_name", c.getString("name"))
					.put("number_of_comments", commentCount(f.getInt("id")))
					.put("number_of_recs", f.getInt("number_of_recs"))
					.put("url", "http://" + c.getString("domain") + "/fanposts/" + f.getInt("id"));
			(f.getBoolean("recommended") ? recommended : recent).put(o);
		}
		return json(new JSONObject().put("recommended_posts", recommended).put("recent_posts", recent));
	}

	/* ---------------------------------------------------------------- comments */

	private Answer commentIndex(int articleId, Map<String, String> p) throws JSONException {
		int afterId = Integer.parseInt(p.getOrDefault("after_id", "0"));
		int limit = Integer.parseInt(p.getOrDefault("limit", "-1"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject c : comments) {
			if (c.getInt("article_id") == articleId && c.getInt("id") > afterId) found.add(c);
		}
		found.sort(Comparator.comparingInt(c -> c.optInt("id")));
		JSONArray out = new JSONArray();
		for (JSONObject c : found) {
			if (limit >= 0 && out.length() >= limit) break;
			JSONObject o = new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title"))
					.put("body", c.getString("body")).put("user_id", c.getInt("user_id"))
					.put("username", userById(c.getInt("user_id")).getString("username"))
					.put("created_on", publishedOn(c));
			if (c.has("parent_id")) o.put("parent_id", c.getInt("parent_id"));
			out.put(new JSONObject().put("comment", o));
		}
		return json(new JSONObject().put("comments", out));
	}

	private Answer commentIds(int articleId) throws JSONException {
		JSONArray ids = new JSONArray();
		for (JSONObject c : comments) {
			if (c.getInt("article_id") == articleId) ids.put(c.getInt("id"));
		}
		return json(new JSONObject().put("comment_ids", ids));
	}

	private Answer postComment(int articleId, Map<String, String> p) throws JSONException {
		JSONObject user = userOf(p);
		if (user == null) return status(401);
		int communityId = communityOf(articleId);
		if (communityId < 0) return status(404);
		JSONObject m = membershipOf(user.getInt("id"), communityId);
		if (m == null || !m.getBoolean("member") || m.getBoolean("in_waiting_period")) return status(403);
		int id = nextId(comments);
		JSONObject c = new JSONObject().put("id", id).put("article_id", articleId)
				.put("title", p.getOrDefault("title", "")).put("body", "<p>" + p.getOrDefault("body", "") + "</p>")
				.put("user_id", user.getInt("id")).put("minutes_ago", (startTime - System.currentTimeMillis()) / 60000);
		if (Integer.parseInt(p.getOrDefault("parent_id", "-1")) > 0) c.put("parent_id", Integer.parseInt(p.get("parent_id")));
		comments.add(c);
		return json(new JSONObject().put("comment", new JSONObject().put("id", id)));
	}

	/* ---------------------------------------------------------------- members */

	private JSONObject membershipJson(JSONObject m, JSONObject user) throws JSONException {
		JSONObject c = community(m.getInt("community_id"));
		String created = time(m.optLong("days_ago") * 86400000L);
		return new JSONObject().put("id", m.getInt("id")).put("user_id", user.getInt("id"))
				.put("community_id", c.getInt("id")).put("community_name", c.getString("name"))
				.put("provisional_wait_period", c.getInt("provisional_wait_period"))
				.put("terms_of_agreement", c.getString("terms_of_agreement"))
				.put("ban_acknowledgement_needed", m.getBoolean("ban_acknowledgement_needed"))
				.put("member", m.getBoolean("member")).put("in_waiting_period", m.getBoolean("in_waiting_period"))
				.put("confirmation_email_clicked", user.getBoolean("confirmed"))
				.put("created_on", created).put("updated_on", created);
	}

	private Answer membershipIndex(Map<String, String> p) throws JSONException {
		JSONObject user = userOf(p);
		if (user == null) return status(401);
		JSONArray out = new JSONArray();
		Set<Integer> wanted = intSet(p.get("community_id"));
		for (JSONObject m : memberships) {
			if (m.getInt("user_id") == user.getInt("id") && (wanted.isEmpty() || wanted.contains(m.getInt("community_id")))) {
				out.put(membershipJson(m, user));
			}
		}
		return json(out);
	}

	private Answer createMembership(Map<String, String> p) throws JSONException {
		JSONObject user = userOf(p);
		if (user == null) return status(401);
		JSONObject c = community(Integer.parseInt(p.get("community_id")));
		if (c == null) return status(404);
		JSONObject m = membershipOf(user.getInt("id"), c.getInt("id"));
		if (m == null) {
			m = new JSONObject().put("id", nextId(memberships)).put("user_id", user.getInt("id")).put("community_id", c.getInt("id"))
					.put("member", true).put("in_waiting_period", c.getInt("provisional_wait_period") > 0)
					.put("ban_acknowledgement_needed", false).put("days_ago", 0);
			memberships.add(m);
		}
		return json(membershipJson(m, user));
	}

	private Answer entryMembership(int articleId, Map<String, String> p) throws JSONException {
		JSONObject user = userOf(p);
		if (user == null) return status(401);
		JSONObject c = community(communityOf(articleId));
		if (c == null) return status(404);
		JSONObject m = membershipOf(user.getInt("id"), c.getInt("id"));
		return json(new JSONObject()
				.put("community", new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
						.put("provisional_wait_period", c.getInt("provisional_wait_period"))
						.put("terms_of_agreement", c.getString("terms_of_agreement")))
				.put("member", m != null && m.getBoolean("member"))
				.put("in_waiting_period", m != null && m.getBoolean("in_waiting_period"))
				.put("confirmation_email_clicked", user.getBoolean("confirmed")));
	}

	private Answer user(Map<String, String> p) throws JSONException {
		JSONObject u = userOf(p);
		if (u == null) return status(401);
		return json(new JSONObject().put("username", u.getString("username")).put("first_name", u.getString("first_name"))
				.put("last_name", u.getString("last_name")).put("email", u.getString("email")));
	}

	/* ---------------------------------------------------------------- ads and sign-in */

	private Answer ad(String auid) throws JSONException {
		JSONObject ad = data.getJSONObject("ads").optJSONObject(auid == null ? "" : auid);
		JSONArray ads = new JSONArray();
		if (ad != null) {
			String host = "http://adserver.example";
			JSONObject creative = new JSONObject().put("media", host + "/media/" + auid + ".png")
					.put("width", ad.getInt("width")).put("height", ad.getInt("height")).put("alt", ad.getString("alt"))
					.put("tracking", new JSONObject().put("impression", host + "/imp?auid=" + auid + "&n=" + ++adSerial)
							.put("click", host + "/click?auid=" + auid));
			ads.put(new JSONObject().put("creative", new JSONArray().put(creative)));
		}
		return json(new JSONObject().put("ads", new JSONObject().put("ad", ads)));
	}

	private static String form(String title, String action) {
		return "<html><body><h1>" + title + "</h1><form method=\"post\" action=\"" + action + "\">"
				+ "<input name=\"user\"><input name=\"password\" type=\"password\"><button>" + title
				+ "</button></form></body></html>";
	}

	private Answer signIn(Map<String, String> p) throws JSONException {
		for (JSONObject u : users) {
			if (u.getString("username").equals(p.get("user")) && u.getString("password").equals(p.get("password"))) {
				return sessionFor(u);
			}
		}
		return html(401, form("Sign in", "/sessions"));
	}

	/** Starts a session for the user and redirects to the app with its key. */
	private Answer sessionFor(JSONObject u) throws JSONException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, u.getInt("id"));
		return new Answer(302, "text/plain", new byte[0], "cynevo-iphone://authorize?session_key=" + token);
	}

	/** Creates a user, unconfirmed, from the sign-up form when the name is free and the password not empty. */
	private Answer signUp(Map<String, String> p) throws JSONException {
		String name = p.getOrDefault("user", "").trim();
		String password = p.getOrDefault("password", "");
		for (JSONObject u : users) {
			if (u.getString("username").equals(name)) return html(409, form("Sign up", "/signup"));
		}
		if (name.isEmpty() || password.isEmpty()) return html(400, form("Sign up", "/signup"));
		JSONObject u = new JSONObject().put("id", nextId(users)).put("username", name).put("password", password)
				.put("first_name", "").put("last_name", "").put("email", "").put("confirmed", false);
		users.add(u);
		return sessionFor(u);
	}
}
