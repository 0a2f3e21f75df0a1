package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTest {

	@Test
	public void firstRunStoresPackagedDataSyncsAndOpensMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("SBNMain", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SBNMain.class.getName(), next.getComponent().getClassName());
		SQLManager sql = SQLManager.getInstance();
		assertEquals(4, sql.getCommunities().size());
		assertEquals(2, SharedPrefsManager.getInstance().getVersions().teams);
		assertTrue(sql.getMobileCampaigns().get(0).retinaImageUrl.startsWith("http://localhost/campaigns/601"));
	}
}
