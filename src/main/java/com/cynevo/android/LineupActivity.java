package com.cynevo.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class LineupActivity extends SBNFragmentActivity implements ActionBarFrag.ActionBarInitializer, ActionBarFrag.HomeActionListener {

	LineupAddFrag lineupAddFrag;
	LineupRemoveFrag lineupRemoveFrag;
	ActionBarFrag actionbarFrag;
	FragmentManager fm;
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
		//setup layouts
		setContentView(R.layout.main);
		View container = findViewById(R.id.tabs_container);
		container.setVisibility(View.GONE);
		
		//find out what mode we're in
		fm = getSupportFragmentManager();
		actionbarFrag = new ActionBarFrag();
		Bundle bundle = getIntent().getExtras();
		boolean addMode = bundle.getBoolean("add");
		
		//add the fragments, unless the fragment manager restored them after recreation
		if (savedInstanceBundle == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.action_bar_container, actionbarFrag);
			if(addMode) {
				lineupAddFrag = new LineupAddFrag();
				ft.add(R.id.content_container, lineupAddFrag);
			} else {
				lineupRemoveFrag = new LineupRemoveFrag();
				ft.add(R.id.content_container, lineupRemoveFrag);
			}
			ft.commit();
		}
	    
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.about_menu_item:
			Intent intent = new Intent(this,AboutActivity.class);
			startActivity(intent);
			return true;
		case R.id.account_menu_item:
			Intent intent2 = new Intent(this,AccountActivity.class);
			startActivity(intent2);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public int initialActionBarState() {
		return ActionBarFrag.TITLE_VIEW;
	}
	
	@Override
	public void homeClicked() {
		onBackPressed();
	}

	@Override
	public String initialActionBarTitle() {
		return "Select Lineup";
	}
}
