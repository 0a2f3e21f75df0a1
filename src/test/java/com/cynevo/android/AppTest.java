/*
 * Base class for the Robolectric tests. Each test gets a running server before it and loses the
 * app's static singletons after it, so no state leaks between tests. The helpers drive the app the
 * way the splash and the sign-in page would. waitFor connects the tests' synchronous code to the
 * app's background tasks by pumping the main looper until a condition holds. Tests that need
 * content call syncData or openMainFeed first.
 */
package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cynevo.android.model.SBNApi;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.widget.AdImageView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Base of the app's tests: the server stand-in runs, and each test starts with a fresh app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
	}

	/** The app keeps its database, api and ad impressions in statics; the next test's app makes new ones. */
	@After
	public void forgetSingletons() throws Exception {
		// The fields are looked up by name through reflection, so renaming these statics breaks
		// every test's teardown with a NoSuchFieldException.
		setStatic(SQLManager.class, "instance", null);
		setStatic(SBNApi.class, "sbnApi", null);
		Field impressed = AdImageView.class.getDeclaredField("impressedUrls");
		impressed.setAccessible(true);
		((List<?>) impressed.get(null)).clear();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, or fails after 15 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is checked after the condition, so a condition that becomes true in the
		// last step still passes.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling the main looper runs posted work such as AsyncTask results, and the sleep
			// gives background threads real time to finish their requests.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Loads the packaged data and syncs with the server, as the splash does. */
	protected static void syncData() {
		SBNApplication app = (SBNApplication) RuntimeEnvironment.getApplication();
		app.doDataInitialization(SharedPrefsManager.getInstance().isFirstRun());
		// The sync counts as done once the stored teams version is 2 and exactly one mobile
		// campaign is stored.
		waitFor("the data sync", () -> SharedPrefsManager.getInstance().getVersions().teams == 2
				&& SQLManager.getInstance().getMobileCampaigns().size() == 1);
	}

	/** Syncs the app's data and opens the main screen as the splash does and waits for its refresh and the streams' content. */
	protected static ActivityController<SBNMain> openMainFeed() {
		syncData();
		ActivityController<SBNMain> main = Robolectric.buildActivity(SBNMain.class).setup();
		SQLManager sql = SQLManager.getInstance();
		// The feed counts as ready once ten entries are stored and 5012 is the most recent update
		// stored for id 1001.
		waitFor("the main feed", () -> sql.getEntries(0, 0).size() == 10 && sql.getMostRecentUpdateId(1001) == 5012);
		return main;
	}

	/** Checks that each container of the activity holds one part. */
	protected static void oneOfEach(Activity a, int... containers) {
		for (int container : containers) {
			assertEquals(1, ((ViewGroup) a.findViewById(container)).getChildCount());
		}
	}

	/** Recreates the activity from its saved state and checks that each container holds one part. */
	protected static <T extends Activity> T recreated(ActivityController<T> c, int... containers) {
		c.recreate();
		oneOfEach(c.get(), containers);
		return c.get();
	}

	/** The row of the list whose view with the given id shows text. */
	protected static View rowWithText(ListView list, int id, String text) {
		// Only rows that are currently laid out are searched, so a row scrolled off screen is not
		// found and the call fails.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Signs in through the sign-in stand-in and stores the session key as the sign-in page does. */
	protected static void signIn(String user) throws Exception {
		String redirect = signInRedirect(user, "goteam");
		// The session key is whatever follows the authorize prefix in the redirect.
		SharedPrefsManager.getInstance().setSessionToken(redirect.replace("cynevo-iphone://authorize?session_key=", ""));
	}

	/** Posts the sign-in form of the stand-in as its page would, and returns the redirect it answers. */
	protected static String signInRedirect(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.sportsnetwork.example/sessions").openConnection();
		// Redirects are not followed, so the Location header of the sign-in answer can be read.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		// Asking for the response code sends the request and waits for the answer.
		c.getResponseCode();
		return c.getHeaderField("Location");
	}
}
