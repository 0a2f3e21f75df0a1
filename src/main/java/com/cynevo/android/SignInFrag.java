/*
 * Shows the site's sign-in or sign-up page in a WebView, chosen by the ARG_SIGNUP argument, and
 * captures the session token when the page redirects to the app's authorize URL. A spinner
 * replaces the WebView while each page loads. On capture the token goes to shared prefs, session
 * cookies are removed and the host activity backs out.
 */
package com.cynevo.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.widget.SBNSpinner;

public class SignInFrag extends Fragment {

	public static final String ARG_SIGNUP = "signup";
	
	View v;
	WebView wv;
	View progressContainer;
	boolean signup;
	
	SharedPrefsManager sharedPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		sharedPrefs = SharedPrefsManager.getInstance();
		
		// Arguments must be set before the fragment is created; ARG_SIGNUP true loads the sign-up
		// page, while false or absent loads the sign-in page.
		signup = getArguments().getBoolean(ARG_SIGNUP);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		wv.requestFocus();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		v = inflater.inflate(R.layout.signinfrag, container, false);
		wv = (WebView) v.findViewById(R.id.signin_webview);
		wv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taking focus on touch lets the page's form fields get key input; returning false
				// leaves the event to the WebView.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		
		SBNSpinner spinner = (SBNSpinner) v.findViewById(R.id.signin_progress_spinner);
		spinner.setDrawableColor(0, 0, 0);
		progressContainer = v.findViewById(R.id.signin_progress_container);
		
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUserAgentString(getString(R.string.user_agent));
		wv.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("cynevo-iphone://authorize?session_key=")) {
					// Everything except the prefix is kept as the token, so the prefix followed by
					// abc123 stores abc123.
					url = url.replace("cynevo-iphone://authorize?session_key=", "");
					sharedPrefs.setSessionToken(url);
					CookieManager cm = CookieManager.getInstance();
					cm.removeSessionCookie();
					getActivity().onBackPressed();
					// The app's own scheme is consumed here, not loaded by the WebView.
					return true;
				}
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favIcon) {
				wv.setVisibility(View.GONE);
				progressContainer.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				progressContainer.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
				// Passing false clears only the in-memory cache, not the cached files on disk.
				wv.clearCache(false);
			}
		});
		wv.requestFocus(View.FOCUS_DOWN);
		
		if (signup) {
			wv.loadUrl("https://www.sportsnetwork.example/signup");
		} else {
			wv.loadUrl("https://www.sportsnetwork.example/sessions/new");
		}
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's state, such as its history, in the fragment's saved state.
		wv.saveState(outState);
	}
	
}
