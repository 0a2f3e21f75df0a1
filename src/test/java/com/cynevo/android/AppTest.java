package com.cynevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.widget.AdImageView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		SQLManager.getInstance().cleanUp();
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
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Posts the sign-in form of the stand-in as its page would, and returns the redirect it answers. */
	protected static String signInRedirect(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.sportsnetwork.example/sessions").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		c.getResponseCode();
		return c.getHeaderField("Location");
	}
}
