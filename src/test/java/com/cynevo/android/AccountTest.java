/*
 * Robolectric tests of the account flow and the screens around it. The sign-in test drives
 * AccountActivity through its web view: it posts the sign-in form itself and feeds the returned
 * redirect to the page's WebViewClient. It then opens a second AccountActivity to check that the
 * stored session survives and that signing out clears it. The other tests check the attribution
 * link, the main menu's navigation, and the analytics session and event calls.
 */
package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SharedPrefsManager;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends AppTest {

	@Test
	public void signInThroughTheSignInPageStoresTheKeyAndSignOutClearsIt() throws Exception {
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.signin_list_item).performClick();
		// The web view is created only after the tap, so the test polls for it instead of finding
		// it at once.
		waitFor("the sign-in page", () -> account.findViewById(R.id.signin_webview) != null);
		WebView page = (WebView) account.findViewById(R.id.signin_webview);
		assertEquals("https://www.sportsnetwork.example/sessions/new", shadowOf(page).getLastLoadedUrl());
		String redirect = signInRedirect("fan_member", "goteam");
		// Handing the redirect to the client is what stores the session key; userShow then answers
		// with the signed-in user only if that key works.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		assertEquals("fan_member", JSONParser.parseUser(SBNApi.getInstance().userShow(null).executeInThread()).username);
		waitFor("the account page", () -> account.findViewById(R.id.signin_textview) != null);

		// A fresh activity shows the stored state: its label reads Sign Out, and tapping the same
		// item signs out.
		AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
		TextView signin = (TextView) again.findViewById(R.id.signin_textview);
		assertEquals("Sign Out", signin.getText().toString());
		again.findViewById(R.id.signin_list_item).performClick();
		assertNull(SharedPrefsManager.getInstance().getSessionToken());
		assertEquals("Sign In", signin.getText().toString());
	}

	@Test
	public void attributionOpensTheBrowser() {
		// Recreating first also checks that restoring saved state leaves exactly one part in each
		// container.
		AboutActivity about = recreated(Robolectric.buildActivity(AboutActivity.class).setup(),
				R.id.action_bar_container, R.id.content_container);
		about.findViewById(R.id.attribution_image).performClick();
		// The tap starts a view intent, and getNextStartedActivity returns the intent the activity
		// tried to start.
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://attribution.example/mobile", browser.getDataString());
	}

	@Test
	public void optionsMenuOpensAboutAndAccount() {
		syncData();
		SBNMain main = Robolectric.buildActivity(SBNMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.about_menu_item);
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.account_menu_item);
		assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void analyticsReceivesSessionsAndEvents() {
		syncData();
		// The list is cleared so that index 0 is the first call made during this test.
		FlurryAgent.received.clear();
		ActivityController<SBNMain> main = Robolectric.buildActivity(SBNMain.class).setup();
		main.get().findViewById(R.id.lineup_button).performClick();
		waitFor("the lineup", () -> FlurryAgent.received.contains("event lineupSectionView"));
		// Pausing and stopping the activity is what ends its analytics session.
		main.pause().stop();
		assertEquals("start SBNMain", FlurryAgent.received.get(0));
		assertTrue(FlurryAgent.received.contains("end SBNMain"));
	}
}
