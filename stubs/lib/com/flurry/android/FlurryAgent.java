/*
 * Stand-in for the Flurry analytics agent, which no registry serves and whose service cannot be
 * reached here. It records the sessions and events it is given, so a run can read them, and logs
 * them; it sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/** Every session start and end and every event received, in order, e.g. "event fanpostView {fanpostId=7}". */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private FlurryAgent() {
	}

	/**
	 * This stub ignores apiKey and only records and logs the session, unlike Flurry, which uses
	 * the key to identify the app and reports the session to its service.
	 */
	public static synchronized void onStartSession(Context context, String apiKey) {
		record("start " + context.getClass().getSimpleName());
	}

	public static synchronized void onEndSession(Context context) {
		record("end " + context.getClass().getSimpleName());
	}

	public static void logEvent(String name) {
		record("event " + name);
	}

	public static void logEvent(String name, Map<String, String> params) {
		record("event " + name + " " + params);
	}

	private static void record(String line) {
		received.add(line);
		Log.i("FlurryAgent", line);
	}
}
