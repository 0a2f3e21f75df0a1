/*
 * Hosts the comment compose screen: an action bar fragment above a CommentAddFrag. On first
 * creation the fragment gets this activity's own intent extras ("entryId" and "parentId") as its
 * arguments. The screen ends through goBackWithResult, which sets the result that CommentActivity
 * reads.
 */
package com.cynevo.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.SQLManager;

public class CommentAddActivity extends SBNFragmentActivity implements
		ActionBarFrag.ActionBarInitializer,
		ActionBarFrag.HomeActionListener {

	FragmentManager fm;
	ActionBarFrag actionbarFrag;
	CommentAddFrag addFrag;
	SBNApi api;
	SBNApplication app;
	SQLManager sql;

	/**
	 * Plain holders set through setContent and read by the getters; they start as empty strings,
	 * not null.
	 */
	String title = "";
	String body = "";

	int result;
	Intent data;
	int id, pId;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		setContentView(R.layout.main);
		api = SBNApi.getInstance();
		app = (SBNApplication) getApplication();
		sql = SQLManager.getInstance();
		findViewById(R.id.tabs_container).setVisibility(View.GONE);

		fm = getSupportFragmentManager();
		Bundle b = this.getIntent().getExtras();
		id = b.getInt("entryId");
		pId = b.getInt("parentId");

		actionbarFrag = new ActionBarFrag();

		// On recreation the fragment manager restores the compose fragment with its original
		// arguments, so a new one is not added and addFrag stays null.
		if (savedInstanceBundle == null) {
			addFrag = new CommentAddFrag();
			addFrag.setArguments(b);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.action_bar_container, actionbarFrag);
			ft.add(R.id.content_container, addFrag);
			ft.commit();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Records the outcome, then finishes. CommentActivity only reads data when resultCode is
	 * RESULT_OK, so a cancel may pass null data.
	 */
	public void goBackWithResult(int resultCode, Intent data) {
		result = resultCode;
		this.data = data;
		setResult(resultCode, data);
		finish();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void setContent(String title, String body) {
		this.title = title;
		this.body = body;
	}

	public String getBodyContent() {return this.body; }

	public String getTitleContent() {return this.title; }

	@Override
	public int initialActionBarState() {
		return ActionBarFrag.TITLE_VIEW;
	}

	@Override
	public String initialActionBarTitle() {
		return "Add Comment";
	}

	@Override
	public void homeClicked() {
		onBackPressed();
	}


}
