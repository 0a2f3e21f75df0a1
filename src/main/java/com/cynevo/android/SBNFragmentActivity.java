package com.cynevo.android;

import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;

/** Just a superclass for SBN Activities.  Adds some functions to handle
 * flurry analytics.
 *
 */
public class SBNFragmentActivity extends FragmentActivity {
	
	private static String flurryKey = "YOUR_FLURRY_API_KEY";
	
	@Override
	public void onStart() {
		super.onStart();
		// Each onStart opens an analytics session, and the matching onStop closes it.
		FlurryAgent.onStartSession(this, flurryKey);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
