/*
 * Shows one article, either an entry or a fan post, chosen by whether the intent extras (or the
 * saved state) hold an entryId or a fanpostId key. onCreate loads that record through SQLManager,
 * gives an action bar fragment its comment count and stream flag, and gives a content fragment the
 * article id and type. The loaded record and the fp flag stay in fields so the later share and
 * comments callbacks from ActionBarFrag can read the right url and id.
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
import android.widget.Toast;

import com.cynevo.android.model.Entry;
import com.cynevo.android.model.FanPost;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.SQLManager;

public class EntryActivity extends SBNFragmentActivity implements
		ActionBarFrag.EntryActionListener, ActionBarFrag.ActionBarInitializer,
		ActionBarFrag.HomeActionListener{
	SBNApplication app;
	FragmentManager fm;
	SQLManager sql;
	SBNApi api;

	ActionBarFrag actionbarFrag;
	EntryFrag entryFrag;
	Entry entry;
	FanPost fanPost;
	/**
	 * True when the shown article is a fan post; it is set only in onCreate and decides whether
	 * entry or fanPost is read, the other one staying null.
	 */
	boolean fp;
	/**
	 * Holds the id from whichever key was found; EntryFrag receives it as articleId.
	 */
	int id;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.main);
		api = SBNApi.getInstance();
		app = (SBNApplication) this.getApplication();
		sql = SQLManager.getInstance();

		// hide the tabs
		this.findViewById(R.id.tabs_container).setVisibility(View.GONE);
		fm = getSupportFragmentManager();

		// fall back to the saved state when the intent carries no extras
		Bundle b = getIntent().getExtras() != null ? getIntent().getExtras()
				: savedInstanceBundle;

		Bundle args = new Bundle();
		if (b.containsKey("entryId")) {
			id = b.getInt("entryId");
			entry = sql.getEntry(id, false);
			fp = false;
			// An entry counts as a stream only with more than one update, so numUpdates 2 gives
			// true and 1 gives false.
			boolean stream = entry.numUpdates > 1;
			actionbarFrag = new ActionBarFrag();
			args.putInt("numComments", entry.numComments);
			args.putBoolean("isStream", stream);
			actionbarFrag.setArguments(args);
		} else if (b.containsKey("fanpostId")) {
			id = b.getInt("fanpostId");
			fanPost = sql.getFanPost(id);
			fp = true;
			actionbarFrag = new ActionBarFrag();
			args.putInt("numComments", fanPost.numComments);
			args.putBoolean("isStream", false);
			actionbarFrag.setArguments(args);
		}

		entryFrag = new EntryFrag();
		// Starts a new bundle because the first one now belongs to actionbarFrag as its arguments.
		args = new Bundle();
		args.putInt("articleId", id);
		// The article type matches fp.
		if (fp) {
			args.putInt("articleType", EntryFrag.ARTICLE_FANPOST);
		} else {
			args.putInt("articleType", EntryFrag.ARTICLE_ENTRY);
		}
		entryFrag.setArguments(args);

		// Both fragments go in one transaction so the action bar and the content appear together.
		// After recreation the fragment manager restores them from the saved state itself.
		if (savedInstanceBundle == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.action_bar_container, actionbarFrag);
			ft.add(R.id.content_container, entryFrag);
			ft.commit();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle stateOut) {
		super.onSaveInstanceState(stateOut);
		// Also saves the key this activity was opened with, since onCreate reads the saved state
		// when the intent has no extras.
		if (!fp) {
			stateOut.putInt("entryId", entry.id);
		} else {
			stateOut.putInt("fanpostId", fanPost.id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two items opened here; any other item returns whatever the superclass
		// decides.
		boolean val = true;
		switch (item.getItemId()) {
			case R.id.about_menu_item: {
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.account_menu_item: {
				Intent intent = new Intent(this, AccountActivity.class);
				startActivity(intent);
				break;
			}
			default: {
				val = super.onOptionsItemSelected(item);
			}
		}
		return val;
	}

	@Override
	public int initialActionBarState() {
		return ActionBarFrag.ENTRY_ACTIONS;
	}

	@Override
	public String initialActionBarTitle() {
		return null;
	}

	@Override
	public void shareClicked() {
		// The article url is shared as plain text through the system chooser, and only when the
		// application reports a network; otherwise a short toast is shown instead.
		if (app.isNetworkAvailable()) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			if (fp) {
				sharingIntent.putExtra(Intent.EXTRA_TEXT, fanPost.url);
			} else {
				sharingIntent.putExtra(Intent.EXTRA_TEXT, entry.url);
			}
			startActivity(Intent.createChooser(sharingIntent, "Share using"));
		} else {
			Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void commentsClicked() {
		// Forwards the id under the key that matches the article type, entryId or fanpostId, the
		// same keys onCreate reads.
		Intent intent = new Intent(this, CommentActivity.class);
		if (fp) {
			intent.putExtra("fanpostId", fanPost.id);
		} else {
			intent.putExtra("entryId", entry.id);
		}
		startActivity(intent);
	}

	/**
	 * Opens comments for a single update under the updateId key instead of for the whole article;
	 * the parameter hides the id field.
	 */
	public void commentsClickedUpdate(int id) {
		Intent intent = new Intent(this, CommentActivity.class);
		intent.putExtra("updateId", id);
		startActivity(intent);
	}

	@Override
	public void homeClicked() {
		// Home behaves like the back button, leaving this screen.
		onBackPressed();
	}
}
