package com.cynevo.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public class AboutActivity extends SBNFragmentActivity implements
		ActionBarFrag.ActionBarInitializer {

	ActionBarFrag actionbarFrag;
	AccountFrag accountFrag;
	AboutFrag aboutFrag;
	SignInFrag signInFrag;

	FragmentManager fm;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.main);

		// This screen shares the tabbed main layout, so the tab strip is hidden.
		findViewById(R.id.tabs_container).setVisibility(View.GONE);

		/*
		 * Set up initial ActionBar and content fragments. AboutActivity does
		 * not use Tabs.
		 */
		fm = getSupportFragmentManager();
		actionbarFrag = new ActionBarFrag();
		accountFrag = new AccountFrag();
		aboutFrag = new AboutFrag();
		// Only the action bar and about content are added, so the layout must provide both
		// containers. After recreation the fragment manager restores them itself, and adding
		// them again would stack duplicates in both containers.
		if (savedInstanceBundle == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.action_bar_container, actionbarFrag);
			ft.add(R.id.content_container, aboutFrag);
			ft.commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Interface from ActionBarFrag.ActionBarInitializer. Provides initial
	 * actionbar state.
	 */
	@Override
	public int initialActionBarState() {
		// With FULL_LOGO, ActionBarFrag never reads the title, so the null from
		// initialActionBarTitle is never shown.
		return ActionBarFrag.FULL_LOGO;
	}

	/**
	 * Interface from ActionBarFrag.ActionBarInitializer. Provides initial
	 * actionbar title.
	 */
	@Override
	public String initialActionBarTitle() {
		return null;
	}

}
