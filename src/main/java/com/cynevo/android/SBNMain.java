/*
 * Hosts the main screen: an action bar fragment, a tab strip and one content container whose
 * fragment is swapped as tabs change. TabsFrag calls back through TabSelectedListener, and each
 * callback replaces the content and sets the action bar either to the full logo or, for the lineup
 * tab, to lineup actions that depend on whether the lineup has items. The action bar's add and
 * trash buttons and the options menu open other activities.
 */
package com.cynevo.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.cynevo.android.util.SQLManager;

public class SBNMain extends SBNFragmentActivity implements TabsFrag.TabSelectedListener, 
		ActionBarFrag.LineupActionListener, ActionBarFrag.ActionBarInitializer {

	ActionBarFrag actionbarFrag;
	TabsFrag tabsFrag;
	NewsfeedFrag newsfeedFrag;
	LineupFrag lineupFrag;
	LineupAddFrag lineupAddFrag;
	AboutFrag aboutFrag;
	AccountFrag accountFrag;
	FollowingFrag followingFrag;

	FragmentManager fm;
	/**
	 * Read from SQLManager when the activity is constructed, so SBNApplication.onCreate must
	 * already have initialized it.
	 */
	SQLManager sql = SQLManager.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.main);
		
		fm = getSupportFragmentManager();
		
		// Every fragment is built up front and reused, so switching tabs adds the same instance
		// each time.
		actionbarFrag = new ActionBarFrag();
		tabsFrag = new TabsFrag();
		lineupFrag = new LineupFrag();
		newsfeedFrag = new NewsfeedFrag();
		Bundle newsfeedArgs = new Bundle();
		newsfeedArgs.putBoolean("main", true);
		newsfeedFrag.setArguments(newsfeedArgs);
		lineupAddFrag = new LineupAddFrag();
		aboutFrag = new AboutFrag();
		accountFrag = new AccountFrag();
		followingFrag = new FollowingFrag();
		
		// After recreation the fragment manager restores the bar, the tabs and the content
		// itself; adding them again would stack duplicates in each container.
		if (savedInstance == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.action_bar_container, actionbarFrag);
			ft.add(R.id.tabs_container, tabsFrag);
			ft.add(R.id.content_container, newsfeedFrag);
			ft.commit();
		} else {
			// After recreation these fields point at the restored bar and tabs, which onResume and
			// updateFollowNum rely on.
			actionbarFrag = (ActionBarFrag) fm.findFragmentById(R.id.action_bar_container);
			tabsFrag = (TabsFrag) fm.findFragmentById(R.id.tabs_container);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the lineup actions on return, for example from LineupActivity, where the
		// lineup may have changed.
		if (tabsFrag.currTab == TabsFrag.LINEUP) {
			actionbarFrag.showLineupActions(sql.hasItemsInLineup());
		}
	}
	
	@Override
	public void newsfeedSelected() {
		switchContentFragment(newsfeedFrag, false);
		actionbarFrag.showFullLogo();
	}

	@Override
	public void lineupSelected() {
		switchContentFragment(lineupFrag, false);
		actionbarFrag.showLineupActions(sql.hasItemsInLineup());
	}
	
	@Override
	public void followingSelected() {
		switchContentFragment(followingFrag, false);
		actionbarFrag.showFullLogo();
	}
	
	/**
	 * Every caller shown passes false, so tab switches are not added to the back stack.
	 */
	private void switchContentFragment(Fragment f, boolean addToBackStack) {
		FragmentTransaction ft = fm.beginTransaction();
		
		// removes the current fragment
		Fragment curr = fm.findFragmentById(R.id.content_container);
		if (curr != null) {
			Log.d("Fragments", "removing: " + curr.getClass().getName());
			try {
				ft.remove(curr);
			} catch (IllegalStateException e) {
				// log and carry on rather than crash
				Log.d("DEBUG", "Tab was switched before fragment could be added.");
			}
		}
		try {
			ft.add(R.id.content_container, f);
		} catch (IllegalStateException e) {
			// log and carry on rather than crash
			Log.d("DEBUG", "Attempted redundant addition of content fragment.");
		}
		if (addToBackStack) ft.addToBackStack(null);
		ft.commit();
	}
	
	public String getCurrentFragment() {
		// Expects a content fragment to be present; with an empty container curr is null and the
		// getClass call throws.
		Fragment curr = fm.findFragmentById(R.id.content_container);
		return curr.getClass().getName();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		switch (id) {
		case R.id.about_menu_item:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			result = true;
			break;
			
		case R.id.account_menu_item:
			Intent accountIntent = new Intent(this, AccountActivity.class);
			startActivity(accountIntent);
			result = true;
			break;
			
		default:
			// Items other than about and account go to the default handling.
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	public void updateFollowNum() {
		tabsFrag.updateFollowingPip();
	}

	// click listeners for LineupActions in ActionBar - for LineupFrag
	
	@Override
	public void addClicked() {
		// Add and trash open the same LineupActivity, told apart by the "add" extra being true or
		// false.
		Intent i = new Intent(this, LineupActivity.class);
		i.putExtra("add", true);
		SBNMain.this.startActivity(i);
	}
	
	@Override
	public void trashClicked() {
		Intent i = new Intent(this, LineupActivity.class);
		i.putExtra("add", false);
		SBNMain.this.startActivity(i);
	}
	
	// actionbar interface
	
	@Override
	public int initialActionBarState() {
		return ActionBarFrag.FULL_LOGO;
	}

	@Override
	public String initialActionBarTitle() {
		// No title is given for the full-logo state.
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
