/*
 * Hosts a single feed screen for the lineup entry it was started for, without the tab bar of the
 * main layout. It reads feedId and feedType from the starting intent and passes them to a
 * NewsfeedFrag with main set to false. On first creation only, it places that fragment and an
 * ActionBarFrag. The options menu opens the About and Account screens, and the action bar starts
 * with the full logo and no title.
 */
package com.cynevo.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.SQLManager;

public class NewsfeedActivity extends SBNFragmentActivity implements ActionBarFrag.ActionBarInitializer {

	FragmentManager fm;
	
	ActionBarFrag actionbarFrag;
	NewsfeedFrag newsfeedFrag;
	
	SBNApi api;
	SQLManager sql;
	
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		setContentView(R.layout.main);
		// The shared main layout has a tab bar; this screen hides it and uses only the action bar
		// and content containers.
		findViewById(R.id.tabs_container).setVisibility(View.GONE);
		
		api = SBNApi.getInstance();
		sql = SQLManager.getInstance();
		
		fm = getSupportFragmentManager();

		actionbarFrag = new ActionBarFrag();
		
		// The start intent must carry extras, or getExtras returns null and this line throws; a
		// missing key reads as 0.
		int feedId = getIntent().getExtras().getInt("feedId");
		int feedType = getIntent().getExtras().getInt("feedType");
		
		newsfeedFrag = new NewsfeedFrag();
		Bundle args = new Bundle();
		// main=false tells NewsfeedFrag to show the single feed named by feedId and feedType.
		args.putBoolean("main", false);
		args.putInt("feedId", feedId);
		args.putInt("feedType", feedType);
		newsfeedFrag.setArguments(args);
		
		// Both fragments are added in one transaction so the action bar and the feed appear
		// together. After recreation the fragment manager restores them itself.
		if (savedInstanceBundle == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.action_bar_container, actionbarFrag);
			ft.add(R.id.content_container, newsfeedFrag);
			
			ft.commit();
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.about_menu_item:
	            Intent aboutPage = new Intent(this, AboutActivity.class);
	            startActivity(aboutPage);
	            return true;
	            
	        case R.id.account_menu_item:
	        	Intent profilePage = new Intent(this, AccountActivity.class);
	        	startActivity(profilePage);
	        	return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public int initialActionBarState() {
		// Read by ActionBarFrag through the ActionBarInitializer interface to pick its starting
		// layout.
		return ActionBarFrag.FULL_LOGO;
	}

	@Override
	public String initialActionBarTitle() {
		return null;
	}
}
