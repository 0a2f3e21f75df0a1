/*
 * Hosts an update reader made of an ActionBarFrag above an UpdateFrag, both configured from the
 * intent extras. It holds the update currently shown, which UpdateFrag reports through setUpdateId
 * on every page change. That update drives the action bar's comment count, sharing and opening
 * comments, while the menu items open the about and account screens.
 */
package com.cynevo.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cynevo.android.model.Entry;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.model.Update;
import com.cynevo.android.util.SQLManager;

public class UpdateViewer extends SBNFragmentActivity implements
        ActionBarFrag.EntryActionListener, ActionBarFrag.ActionBarInitializer,
        ActionBarFrag.HomeActionListener {

    SQLManager sql;
    SBNApi api;
    SBNApplication app;
    UpdateFrag updateFrag;
    FragmentManager fragmentManager;

    /**
     * id is the update id taken from the "entryId" extra; updateTotal comes from the stored
     * entry's numUpdates rather than from the intent.
     */
    int id, streamId, updateNum, updateTotal;
    int[] updateIds;

    Entry entry;
    Update update;
    ActionBarFrag actionbarFrag;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.main);
        api = SBNApi.getInstance();
        app = (SBNApplication) getApplication();
        sql = SQLManager.getInstance();
        findViewById(R.id.tabs_container).setVisibility(View.GONE);
        fragmentManager = getSupportFragmentManager();

        Bundle b = getIntent().getExtras();
        id = b.getInt("entryId");
        streamId = b.getInt("streamId");
        updateNum = b.getInt("updateNum");
        updateIds = b.getIntArray("updates");
        // The entry is found by stream id, the same lookup UpdateFrag uses, so both see the same
        // numUpdates.
        entry = sql.getEntry(streamId, true);
        update = sql.getUpdate(id);
        updateTotal = entry.numUpdates;

        actionbarFrag = new ActionBarFrag();
        Bundle args = new Bundle();
        // The action bar starts with the first update's comment count in non-stream mode.
        args.putInt("numComments", update.numComments);
        args.putBoolean("isStream", false);
        actionbarFrag.setArguments(args);

        updateFrag = new UpdateFrag();
        Bundle fragArgs = new Bundle();
        fragArgs.putInt(UpdateFrag.ARG_UPDATEID, id);
        fragArgs.putInt(UpdateFrag.ARG_STREAMID, streamId);
        fragArgs.putInt(UpdateFrag.ARG_UPDATENUM, updateNum);
        fragArgs.putInt(UpdateFrag.ARG_UPDATETOTAL, updateTotal);
        updateFrag.setArguments(fragArgs);

        // After recreation the fragment manager restores both fragments itself; setUpdateId
        // then updates the restored action bar.
        if (savedInstanceBundle == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.action_bar_container, actionbarFrag);
            ft.add(R.id.content_container, updateFrag, "content");
            ft.commit();
        } else {
            // Reassigned so that setUpdateId reaches the restored action bar fragment instead of
            // the new, unattached one built above.
            actionbarFrag = (ActionBarFrag) fragmentManager.findFragmentById(R.id.action_bar_container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Replaces the fragment tagged "content", optionally adding the change to the back stack. If
     * the removal throws IllegalStateException, nothing is added or committed.
     */
    private void switchContentFragment(Fragment f, boolean addToBackStack) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment curr = fragmentManager.findFragmentByTag("content");
        if (curr != null) {
            try {
                ft.remove(curr);
            } catch (IllegalStateException e) {
                return;
            }
        }
        ft.add(R.id.content_container, f, "content");
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.about_menu_item:
            Intent intent = new Intent(UpdateViewer.this, AboutActivity.class);
            startActivity(intent);
            break;
        case R.id.account_menu_item:
            Intent accountActivity = new Intent(UpdateViewer.this,
                    AccountActivity.class);
            startActivity(accountActivity);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * UpdateFrag.newContent calls this for every update it shows. The update field is refreshed
     * here because sharing and comments read it, and actionbarFrag must already be set.
     */
    public void setUpdateId(int uId) {
        update = sql.getUpdate(uId);
        actionbarFrag.showEntryActions(update.numComments, false);

    }

    @Override
    public int initialActionBarState() {
        return ActionBarFrag.ENTRY_ACTIONS;
    }

    @Override
    public String initialActionBarTitle() {
        return null; // no need to set a title
    }

    @Override
    public void shareClicked() {
        // Shares the current update's url as plain text through a chooser; when offline, only a
        // toast is shown.
        if (app.isNetworkAvailable()) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    update.url);
            startActivity(Intent.createChooser(sharingIntent, "Share using"));
        } else {
            Toast.makeText(UpdateViewer.this, "No Internet Connection",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void commentsClicked() {
        Intent intent = new Intent(UpdateViewer.this, CommentActivity.class);
        // Passes the id of the update currently shown, as last set by setUpdateId.
        intent.putExtra("updateId", update.id);
        startActivity(intent);
    }

    @Override
    public void homeClicked() {
        // Home acts exactly like the back button.
        onBackPressed();
    }
}
