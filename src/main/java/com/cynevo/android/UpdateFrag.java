/*
 * Shows one update of a stream entry and lets the user page through the stream's stored updates,
 * fetching more from the API when paging past the last stored one. onCreate loads the entry, the
 * update and the stored update ids from SQLManager using the fragment arguments. onCreateView and
 * every page change go through newContent, which rebinds all views and reports the shown id to the
 * hosting UpdateViewer. updateId, updateNum and storedUpdateIds are the shared paging state:
 * moving to a higher index in storedUpdateIds lowers updateNum, down to 1. While the fragment is
 * resumed, a broadcast re-renders the body of the current update.
 */
package com.cynevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.cynevo.android.model.Entry;
import com.cynevo.android.model.Query;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.model.Update;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.widget.CallbackWebView;
import com.cynevo.android.widget.SBNSpinner;
import com.cynevo.android.widget.SBNTextView;
import com.willowtreeapps.android.shared.OAKImageLoader;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class UpdateFrag extends Fragment {

    // Argument keys for this fragment.
    public static final String ARG_UPDATEID = "updateId",
            ARG_STREAMID = "streamId", ARG_UPDATENUM = "updateNum",
            ARG_UPDATETOTAL = "updateTotal";

    CallbackWebView entryBody;

    View loadIndicator, rootView;
    ImageView articlePhoto, topNext, topPrev;
    ViewTreeObserver viewTreeObserver;
    Entry entry;
    Button nextButton, prevButton;
    Update update;
    SBNTextView entryTitle, entryAuthor, entryComments;
    ScrollView scroller;
    SBNSpinner loadSpinner;

    SQLManager sql;
    SBNApi api;
    SBNApplication app;
    UpdateViewer updateViewer;

    /**
     * updateNum is the position shown as "updateNum of updateTotal". Next lowers it and previous
     * raises it, and the buttons hide at 1 and at entry.numUpdates.
     */
    int updateId, streamId, updateNum, updateTotal;
    /**
     * The stored update ids for the stream. The id after an id's index is its next update and the
     * one before it is its previous. nextUpdate and onPostExecute reload this array, while
     * prevUpdate uses it as last loaded.
     */
    int[] storedUpdateIds;

    public UpdateFrag() {
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        sql = SQLManager.getInstance();
        api = SBNApi.getInstance();
        app = (SBNApplication) getActivity().getApplication();
        // The host activity must be an UpdateViewer or this cast throws ClassCastException;
        // newContent reports each shown update to it.
        updateViewer = (UpdateViewer) getActivity();
        Bundle args = getArguments();
        updateId = args.getInt(ARG_UPDATEID);
        streamId = args.getInt(ARG_STREAMID);
        updateNum = args.getInt(ARG_UPDATENUM);
        updateTotal = args.getInt(ARG_UPDATETOTAL);
        // The entry is looked up by stream id, and its numUpdates decides when the previous
        // buttons are hidden.
        entry = sql.getEntry(streamId, true);
        update = sql.getUpdate(updateId);
        storedUpdateIds = sql.getStoredUpdateIds(streamId);
    }

    /**
     * Re-renders the current update's body whenever SBNApplication.BROADCAST_ACTION is sent. It is
     * registered only between onResume and onPause, so broadcasts sent while paused are not
     * received.
     */
    private BroadcastReceiver readerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            renewReader();
        }
    };

    @Override
    public void onResume() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(SBNApplication.BROADCAST_ACTION);
        getActivity().registerReceiver(readerReceiver, intent);
        super.onResume();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(readerReceiver);
        super.onPause();
    }
    
    /**
     * Renders the update field, so after paging it shows the current update. entryBody must
     * already be bound by newContent.
     */
    private void renewReader() {
    	String body = getString(R.string.web_template, update.body);
        entryBody.loadDataWithBaseURL(
        		null, body, "text/html", "UTF-8", "file:///android_asset");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // rootView must be set before newContent runs, because newContent looks up every view
        // under it.
        rootView = inflater.inflate(R.layout.entryfrag, container, false);
        newContent(update);
        return rootView;
    }

    /**
     * For example, with 5 updates, update 1 hides both next controls, update 5 hides both previous
     * controls, and update 3 shows all four.
     */
    private void handleButtonVisibility() {
        // ****handle first to last update button visibilities
        int nextVis = (updateNum == 1 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(nextVis);
        topNext.setVisibility(nextVis);
        int prevVis = (updateNum == entry.numUpdates ? View.INVISIBLE
                : View.VISIBLE);
        prevButton.setVisibility(prevVis);
        topPrev.setVisibility(prevVis);
    }

    /**
     * If a view field is still null because newContent has not run yet, the NullPointerException
     * is swallowed and the remaining views are left as they were.
     */
    public void navButtonsEnabled(boolean enabled) {
        try {
            nextButton.setEnabled(enabled);
            prevButton.setEnabled(enabled);
            topNext.setEnabled(enabled);
            topPrev.setEnabled(enabled);
        } catch (NullPointerException e) {
            return;
        }
    }

    /**
     * Reloads the ids first, since GetMoreUpdates may have stored more. If id is the last stored
     * one, more are fetched and GetMoreUpdates pages on afterward; otherwise the id after it
     * becomes current. Assumes at least one stored id.
     */
    public void nextUpdate(int id) {
        storedUpdateIds = sql.getStoredUpdateIds(streamId);
        if (id == storedUpdateIds[storedUpdateIds.length - 1]) {
            moreUpdates(id);
        } else {
            for (int x = 0; x < storedUpdateIds.length; x++) {
                // Index x+1 exists here because id is not the last element. The next id must also
                // be above 1; otherwise the loop goes on and nothing changes unless id matches
                // again later.
                if (storedUpdateIds[x] == id && storedUpdateIds[x + 1] > 1) {
                    int nextId = storedUpdateIds[x + 1];
                    updateId = nextId;
                    // Next moves toward update 1, so the counter goes down, for example from "4 of
                    // 7" to "3 of 7".
                    updateNum--;
                    update = sql.getUpdate(nextId);
                    newContent(update);
                    // The same ScrollView is reused across pages, so the new update is shown from
                    // its top.
                    scroller.scrollTo(0, 0);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing at updateTotal. Otherwise it uses storedUpdateIds as last loaded and expects id
     * to have a stored id before it, since the id at index x-1 becomes current and updateNum goes
     * up by one.
     */
    public void prevUpdate(int id) {
        if (updateNum == updateTotal)
            return;

        for (int x = 0; x < storedUpdateIds.length; x++) {
            if (storedUpdateIds[x] == id) {
                int pId = storedUpdateIds[x - 1];
                updateNum++;
                updateId = pId;
                update = sql.getUpdate(pId);
                newContent(update);
                scroller.scrollTo(0, 0);
                break;
            }
        }
    }

    // binds the given update to the views
    private void newContent(final Update u) {
        // Reports u to the activity first, so the action bar comment count and the share and
        // comment targets match the update being bound.
        updateViewer.setUpdateId(u.id);
        rootView.findViewById(R.id.entry_update_comments).setVisibility(
                View.GONE);
        rootView.findViewById(R.id.update_top_pager).setVisibility(
                View.VISIBLE);
        rootView.findViewById(R.id.div_update).setVisibility(View.VISIBLE);
        scroller = (ScrollView) rootView.findViewById(R.id.entry_frag_scrollview);
        nextButton = (Button) rootView.findViewById(R.id.next_button);
        topPrev = (ImageView) rootView.findViewById(R.id.top_prev_button);
        topNext = (ImageView) rootView.findViewById(R.id.top_next_button);
        SBNTextView updateText = (SBNTextView) rootView
                .findViewById(R.id.top_update_num);
        // For example, "3 of 7"; both numbers come from the fields, not from u.
        updateText.setText(updateNum + " of " + updateTotal);
        SBNTextView date = (SBNTextView) rootView.findViewById(R.id.entry_date);
        date.setVisibility(View.VISIBLE);
        // publishedOn goes through Joda DateTime; the pattern gives the month name, the day and a
        // 12-hour time with an am/pm marker.
        String dateText = new DateTime(u.publishedOn).toString("MMMM d h:mm aa");
        date.setText(dateText);
        entryAuthor = (SBNTextView) rootView.findViewById(R.id.entry_author);
        entryBody = (CallbackWebView) rootView.findViewById(R.id.entry_body);
        articlePhoto = (ImageView) rootView.findViewById(R.id.entry_main_image);
        entryComments = (SBNTextView) rootView
                .findViewById(R.id.entry_comments);
        entryTitle = (SBNTextView) rootView.findViewById(R.id.entry_title);
        viewTreeObserver = articlePhoto.getViewTreeObserver();
        // Only exactly one comment uses the singular; zero gives "0 comments".
        if (u.numComments != 1)
            entryComments.setText(u.numComments + " comments");
        else
            entryComments.setText(u.numComments + " comment");

        entryComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateViewer.commentsClicked();
            }
        });

        entryAuthor.setText("By " + u.authorName);

        // web_template is a format string resource, and u.body is substituted into it to build the
        // full HTML page.
        String body = getString(R.string.web_template, u.body);
        entryBody.getSettings().setJavaScriptEnabled(true);
        entryBody.getSettings().setPluginsEnabled(true);
        // The base URL is null; the last argument is the history URL.
        entryBody.loadDataWithBaseURL(
        		null, body, "text/html", "UTF-8", "file:///android_asset");
        entryBody.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        entryBody.setScrollContainer(false);
        entryTitle.setText(u.title);

        // The placeholder stays until the sized photo loads below. Without a photo, the image view
        // is removed from the layout.
        if (u.hasPhoto)
            articlePhoto.setImageResource(R.drawable.entry_photo_placeholder);
        else
            rootView.findViewById(R.id.entry_main_image).setVisibility(
                    View.GONE);

        // load the photo once its size is known
        viewTreeObserver
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The view's size is zero until it is laid out. Once both sides are
                        // positive, the API URL asks for a photo at exactly that pixel size, and
                        // the listener removes itself so the photo loads only once.
                        int width = articlePhoto.getWidth();
                        int height = articlePhoto.getHeight();
                        if (width > 0 && height > 0) {
                            String url = api.entryPhotoUrl(u.id, width, height);
                            OAKImageLoader.start(url, articlePhoto);
                            articlePhoto.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                });

        // The indicator and spinner are looked up and colored only on the first call and kept
        // across page changes.
        if (loadIndicator == null) {
            loadIndicator = rootView.findViewById(R.id.loading_indicator);
            loadSpinner = (SBNSpinner) rootView
                    .findViewById(R.id.loading_indicator_spinner);
            loadSpinner.setDrawableColor(255, 255, 255);
        }

        rootView.findViewById(R.id.update_buttons)
                .setVisibility(View.VISIBLE);

        // Both buttons start invisible on each call; handleButtonVisibility at the end shows the
        // ones that apply.
        nextButton.setText("Next >>");
        nextButton.setVisibility(View.INVISIBLE);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the updateId field at click time, so the same listener serves whichever
                // update is current.
                nextUpdate(updateId);
            }
        });

        topNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextUpdate(updateId);
            }
        });

        prevButton = (Button) rootView.findViewById(R.id.prev_button);
        prevButton.setText("<< Previous");
        prevButton.setVisibility(View.INVISIBLE);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevUpdate(updateId);
            }
        });

        topPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prevUpdate(updateId);
            }
        });

        handleButtonVisibility();
    }

    // **used for update viewing
    public void moreUpdates(int id) {
        // Runs the fetch asynchronously using the loadIndicator and loadSpinner fields, which
        // newContent must already have set.
        GetMoreUpdates gmu = new GetMoreUpdates(id, loadIndicator);
        gmu.execute();
    }

    /**
     * Fetches the updates after the last stored id, stores them, and then pages on. The navigation
     * controls are disabled while it runs, so paging cannot start another fetch or move the page
     * mid-fetch.
     */
    public class GetMoreUpdates extends AsyncTask<Void, Void, Void> {
        int uId;
        /**
         * Set only after the query ran without a ConnectionException; onPostExecute pages on only
         * in that case.
         */
        boolean successful = false;

        public GetMoreUpdates(int id, View loadIndicator) {
            uId = id;
        }

        @Override
        protected void onPreExecute() {
            loadIndicator.setVisibility(View.VISIBLE);
            loadSpinner.setVisibility(View.VISIBLE);
            navButtonsEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When offline, nothing is fetched and successful stays false, so onPostExecute only
            // restores the controls.
            if (app.isNetworkAvailable()) {
                // Reads storedUpdateIds on the background thread; the request asks for updates
                // after the last stored id for this entry.
                int lastUpdate = storedUpdateIds[storedUpdateIds.length - 1];
                Query q = api.moreUpdates(lastUpdate, entry.id, null);
                try {
                    q.executeInThread();
                    successful = true;
                } catch (Query.ConnectionException e) {
                    // doInBackground runs off the UI thread, so the toast is posted to it instead.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            app.toastConnectionError();
                        }
                    });
                    return null;
                }

                // The result is parsed as an entry index and written through SQLManager;
                // onPostExecute reloads the ids from there.
                ArrayList<Entry> newUpdates = JSONParser.parseEntryIndex(q
                        .getResult());
                sql.addEntries(newUpdates);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Restores the indicator and controls on every outcome, including failure and offline.
            loadSpinner.setVisibility(View.INVISIBLE);
            loadIndicator.setVisibility(View.INVISIBLE);
            navButtonsEnabled(true);
            if (app.isNetworkAvailable() && successful) {
                storedUpdateIds = sql.getStoredUpdateIds(streamId);
                // Pages on only when an update after this one was stored; otherwise nextUpdate
                // would fetch again at once, over and over.
                if (storedUpdateIds[storedUpdateIds.length - 1] != updateId)
                    nextUpdate(updateId);
            }
        }
    }
}
