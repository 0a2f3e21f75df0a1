/*
 * Shows the launch screen for at least three seconds while app data is prepared, then opens
 * SBNMain. On first run it loads the packaged campaigns into SQL; on every run it picks the
 * current campaign and fades in its image, starts the app's data initialization, and runs a
 * database clean-up on a background task that also times the wait. The activity finishes as soon
 * as it is paused, so it drops out once SBNMain covers it.
 */
package com.cynevo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.cynevo.android.model.MobileCampaign;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.util.Util;
import com.willowtreeapps.android.shared.OAKImageLoader;

import java.util.ArrayList;

public class SplashActivity extends Activity {

	ImageView splashImage;
	ImageView adImage;
	SQLManager sql;
	SharedPrefsManager sharedPrefs;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.splash);
		splashImage = (ImageView) findViewById(R.id.splash_image);
		adImage = (ImageView) findViewById(R.id.splash_ad_image);
		sql = SQLManager.getInstance();
		sharedPrefs = SharedPrefsManager.getInstance();
		
		boolean packaged = sharedPrefs.isFirstRun();
		
		// on first run, load the campaigns packaged with the app
		if (packaged) {
			// Has to precede doCampaign, which reads the campaigns back from SQL.
			loadPackagedCampaigns();
		}
		splashImage.setImageResource(R.drawable.launch2x);
		
		doCampaign(packaged);
		
		SBNApplication app = (SBNApplication) getApplication();
		// The same first-run flag tells InitTask whether to seed the packaged teams, communities
		// and leagues.
		app.doDataInitialization(packaged);
		
		new DelayTask().execute();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private class DelayTask extends AsyncTask<Void, Void, Void> {
	
		@Override
		protected Void doInBackground(Void... params) {
			long start = System.currentTimeMillis();
			
			sql.cleanUp();
			
			long end = System.currentTimeMillis();
			
			// keep the splash screen up for at least three seconds
			if (end - start < 3000) {
				try {
					// Pads the clean-up time up to three seconds: a clean-up of 1200 ms sleeps
					// 1800 ms, and one of 3000 ms or more does not sleep.
					Thread.sleep(3000 - (end - start));
				} catch (Exception e) {
					// don't worry about it
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			Intent main = new Intent(SplashActivity.this, SBNMain.class);
			SplashActivity.this.startActivity(main);
		}
	
	}
	
	private void doCampaign(boolean packaged) {
		ArrayList<MobileCampaign> campaigns = sql.getMobileCampaigns();
		MobileCampaign current = MobileCampaign.currentCampaign(campaigns);
		Bitmap bm  = null;
		// On first run the bundled ad image is used; later the image comes from the image cache
		// keyed by the campaign's retina URL, which InitTask pre-caches. With no current campaign
		// or no cached bitmap, the ad view stays as the layout left it.
		if (packaged && current != null) {
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.packaged_launch_ad);
		} else if (current != null) {
			bm = OAKImageLoader.getImageCache().getBitmap(current.retinaImageUrl);
		}
		if (bm != null) {
			adImage.setImageBitmap(bm);
			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
			adImage.setVisibility(View.VISIBLE);
			adImage.startAnimation(fadeIn);
		}
	}
	
	private void loadPackagedCampaigns() {
		String json = Util.readRawTextFile(this, R.raw.pack_campaign);
		ArrayList<MobileCampaign> campaign = JSONParser.parseMobileCampaign(json);
		sql.addMobileCampaigns(campaign);
	}
}
