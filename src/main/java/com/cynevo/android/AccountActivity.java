/*
 * Hosts the account screen: on first creation it puts the action bar and account list fragments
 * into the shared main layout with tabs hidden, then swaps the content for a SignInFrag when the
 * list reports a sign-in or sign-up tap. Those swaps go on the back stack, so back or the action
 * bar's star button returns to the account list. The action bar gets its title-mode start state
 * and title from this activity.
 */
package com.cynevo.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

public class AccountActivity extends SBNFragmentActivity implements
		ActionBarFrag.ActionBarInitializer, ActionBarFrag.HomeActionListener,
		AccountFrag.AccountActionsListener {

	ActionBarFrag actionbarFrag;
	AccountFrag accountFrag;
	SignInFrag signInFrag;

	FragmentManager fm;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.main);

		findViewById(R.id.tabs_container).setVisibility(View.GONE);

		/*
		 * Set up initial ActionBar and content fragments. AccountActivity does
		 * not use Tabs.
		 */
		fm = getSupportFragmentManager();
		// After recreation the fragment manager restores both fragments itself, so adding them
		// again would stack duplicates; the two fields stay null in that case.
		if (savedInstanceBundle == null) {
			actionbarFrag = new ActionBarFrag();
			accountFrag = new AccountFrag();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.action_bar_container, actionbarFrag);
			ft.add(R.id.content_container, accountFrag);
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Removes whatever sits in the content container and adds f in one transaction; when
	 * addToBackStack is true, pressing back reverses both the remove and the add.
	 */
	private void switchContentFragment(Fragment f, boolean addToBackStack) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment curr = fm.findFragmentById(R.id.content_container);
		if (curr != null) {
			Log.d("Fragments", "removing: " + curr.getClass().getName());
			ft.remove(curr);
		}
		ft.add(R.id.content_container, f);
		if (addToBackStack)
			ft.addToBackStack(null);
		ft.commit();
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
		return ActionBarFrag.TITLE_VIEW;
	}

	/**
	 * Interface from ActionBarFrag.ActionBarInitializer. Provides initial
	 * actionbar title.
	 */
	@Override
	public String initialActionBarTitle() {
		return "Account";
	}

	/**
	 * Interface from ActionBarFrag.HomeActionListener.
	 */
	@Override
	public void homeClicked() {
		onBackPressed();
	}

	@Override
	public void signInClicked() {
		signInFrag = new SignInFrag();
	    Bundle args = new Bundle();
	    // The signup flag, false here and true in signUpClicked, is the only thing telling the two
	    // paths apart.
	    args.putBoolean("signup", false);
	    signInFrag.setArguments(args);
	    switchContentFragment(signInFrag, true);
	}

	@Override
	public void signUpClicked() {
		signInFrag = new SignInFrag();
		Bundle args = new Bundle();
		args.putBoolean("signup", true);
		signInFrag.setArguments(args);
		switchContentFragment(signInFrag, true);
	}

}
