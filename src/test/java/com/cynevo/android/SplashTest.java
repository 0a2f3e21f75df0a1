/*
 * Runs SplashActivity on first launch. It must store the packaged data, sync with the server and
 * hand over to SBNMain. A second launch, after the campaign image is cached, must show that image
 * straight away.
 */
package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;

import com.willowtreeapps.android.shared.OAKImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTest {

	@Test
	public void firstRunStoresPackagedDataSyncsAndOpensMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// peek waits without removing the intent from the queue. getNextStartedActivity then takes
		// it.
		waitFor("SBNMain", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SBNMain.class.getName(), next.getComponent().getClassName());
		SQLManager sql = SQLManager.getInstance();
		// 4 communities and teams version 2 come from the packaged and synced data.
		assertEquals(4, sql.getCommunities().size());
		assertEquals(2, SharedPrefsManager.getInstance().getVersions().teams);
		String campaignImage = sql.getMobileCampaigns().get(0).retinaImageUrl;
		assertEquals("http://localhost/campaigns/601/retina.png", campaignImage);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_ad_image).getVisibility());

		// The second splash only shows the image at once because the first one cached it; without
		// this wait the check below would depend on timing.
		waitFor("the cached campaign image", () -> OAKImageLoader.getImageCache().getBitmap(campaignImage) != null);
		SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView ad = (ImageView) later.findViewById(R.id.splash_ad_image);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The shown bitmap is 300 pixels wide, and the drawable is read with no wait in between.
		assertEquals(300, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
	}
}
