/*
 * Shows one article, which is an entry, a fan post or a single update, loaded from the local SQL
 * store by the id and type passed as arguments. onCreate reads the article, and onCreateView then
 * builds one of two layouts: a single-article page with an HTML body, or a list for streams that
 * had two or more updates at creation time. onResume re-reads the entry, logs an analytics event,
 * and either fetches a header banner or adjusts the list's load-more footer and in-list ads. While
 * the fragment is resumed, a broadcast receiver re-reads the entry, and the footer button runs a
 * background task that fetches more updates, stores them and rebinds the list. The fields article,
 * adapter, adPositions and showingLoadMore are shared by all these paths.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cynevo.android.model.Ad;
import com.cynevo.android.model.Article;
import com.cynevo.android.model.Entry;
import com.cynevo.android.model.Query;
import com.cynevo.android.model.QueryCallback;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.model.Update;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.widget.AdImageView;
import com.cynevo.android.widget.SBNSpinner;
import com.cynevo.android.widget.SBNTextView;
import com.willowtreeapps.android.shared.OAKImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;

public class EntryFrag extends Fragment {

    /**
     * Values of the ARG_ARTICLETYPE argument. onCreate loads the article only for these three; any
     * other value leaves article null.
     */
    public static final int ARTICLE_ENTRY = 0;
    public static final int ARTICLE_FANPOST = 1;
    public static final int ARTICLE_UPDATE = 2;

    SQLManager sql;
    SBNApi api;
    SBNApplication app;
    View rootView, foot;
    ListView entryUpdates;
    /**
     * The id read from the arguments. renewReader and GetMoreUpdates re-read the entry by it, not
     * by article.id.
     */
    private int id;
    int articleType;
    EntryUpdateAdapter adapter;
    ImageView articlePhoto;
    Article article;
    boolean fp;
    View loadMoreButton;
    /**
     * Maps a list position to its ad slot: true for the full-size ad, false for a banner.
     * getAdPositions builds it, and getView reads it on every bind.
     */
    HashMap<Integer,Boolean> adPositions;
    EntryActivity entryActivity;
    Update update;
    Ad updateBannerAd, updateFullAd;
    AdImageView headerAd;

    Query headerAdQuery;

    public static final String ARG_ARTICLEID = "articleId";
    public static final String ARG_ARTICLETYPE = "articleType";

    /**
     * Stored update ids for the stream. It is read again from SQL before each use, so it is never
     * relied on between calls.
     */
    int[] items;
    SBNSpinner progress;
    /**
     * Tracks whether foot is attached as the list footer. onResume, getView and GetMoreUpdates
     * each check it before adding or removing the footer, so it is never added twice or removed
     * when absent.
     */
    boolean showingLoadMore = false;

    @Override
    public void onCreate(Bundle savedInstanceBundle){
        super.onCreate(savedInstanceBundle);
        sql = SQLManager.getInstance();
        api = SBNApi.getInstance();
        app = (SBNApplication) getActivity().getApplication();
        Bundle args = getArguments();
        // A fragment re-created without arguments falls back to the saved bundle, which
        // onSaveInstanceState writes under the same two keys.
        if (args == null) args = savedInstanceBundle;
        id = args.getInt(ARG_ARTICLEID);
        articleType = args.getInt(ARG_ARTICLETYPE);
        entryActivity = (EntryActivity)getActivity();

        // For an entry, the stored update count is passed to updateFollowed at creation, and
        // renewReader reloads the entry later without repeating this.
        if (articleType == ARTICLE_ENTRY) {
            article = sql.getEntry(id, false);
            sql.updateFollowed(article.id, ((Entry)article).numUpdates);
        }
        if (articleType == ARTICLE_FANPOST) {
            article = sql.getFanPost( id );
        }
        if (articleType == ARTICLE_UPDATE) {
            article = sql.getUpdate(id);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // Writes the two keys onCreate reads, so a re-creation without arguments can reload the
        // same article.
        saveState.putInt(ARG_ARTICLEID, article.id);
        saveState.putInt(ARG_ARTICLETYPE, articleType);
        super.onSaveInstanceState(saveState);
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the fragment is
     * resumed. Each broadcast re-reads the entry unless fp is true.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!fp)
                renewReader();
        }
    };

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SBNApplication.BROADCAST_ACTION);
        getActivity().registerReceiver(br, filter);
        super.onResume();
        // The entry is re-read before the footer check below, so the row count and numUpdates are
        // compared against current stored data.
        renewReader();

        // Follows the layout onCreateView built, which a later update count does not change. The
        // first branch needs headerAd and the second needs entryUpdates, adapter and foot, and
        // each exists only in its matching layout; only the list layout sets adapter.
        if (adapter == null) {
            if ( articleType == ARTICLE_FANPOST) {
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("fanpostId", Integer.toString(article.id));
                FlurryAgent.logEvent("fanpostView", flurryParams);
            } else {
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("articleId", Integer.toString(article.id));
                FlurryAgent.logEvent("articleView", flurryParams);
            }
            // A null result or an ad that fails to parse hides the banner, so no empty slot stays
            // on the page.
            headerAdQuery = api.ad(false, new QueryCallback() {
                @Override
                public void onFinished(String result) {
                    Ad ad = null;
                    if (result!=null) ad = JSONParser.parseAd(result);
                    if (ad!=null) headerAd.setAd(ad);
                    else headerAd.setVisibility(View.GONE);
                }
            });

            headerAdQuery.execute((Void)null);
        } else {
            HashMap<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("streamId", Integer.toString(article.id));
            FlurryAgent.logEvent("storyStreamView", flurryParams);
            items = sql.getStoredUpdateIds(article.id);
            // The flag is taken from the list's real footer count, not from its last value.
            // Example: with 12 updates and 10 rows, a missing footer is added; once all 12 rows
            // are present, it is removed.
            showingLoadMore = entryUpdates.getFooterViewsCount() >= 1;
            if (adapter.getCount() >= ((Entry)article).numUpdates && showingLoadMore) {
                entryUpdates.removeFooterView(foot);
                showingLoadMore = false;
            } else if (adapter.getCount() < ((Entry)article).numUpdates  && !showingLoadMore) {
                entryUpdates.addFooterView(foot);
                showingLoadMore = true;
            }
            // In-list ads are requested only in the list layout, after the footer state is
            // settled.
            populateUpdateAds();
        }
    }

    @Override
    public void onPause () {
        // Pairs with the registration in onResume, since a receiver may be registered only once at
        // a time.
        getActivity().unregisterReceiver(br);
        super.onPause();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // This test picks the layout, which onResume then follows. Entries with fewer than 2
        // updates, fan posts and updates get the single article view. Streams of 2 or more updates
        // get the list, and only that case sets entryUpdates, adapter and foot.
        if ( (articleType == ARTICLE_ENTRY && ((Entry)article).numUpdates < 2 ) || articleType == ARTICLE_FANPOST ||  articleType == ARTICLE_UPDATE) {
            rootView = inflater.inflate(R.layout.entryfrag, container, false); 
            SBNTextView entryAuthor = (SBNTextView) rootView.findViewById(R.id.entry_author);
            entryAuthor.setText("By " + article.authorName);
            SBNTextView entryComments = (SBNTextView) rootView.findViewById(R.id.entry_comments);
            if (article.numComments != 1)
                entryComments.setText(article.numComments + " comments");
            else
                entryComments.setText(article.numComments + " comment");
            entryComments.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    entryActivity.commentsClicked();

                }
            });

            WebView entryBody = (WebView) rootView.findViewById(R.id.entry_body);
            String body;
            // A stream with exactly one update shows that update's body instead of its own. The
            // update is kept so the second comment label and its click refer to the update.
            if (article instanceof Entry && ((Entry)article).numUpdates == 1 && article.type.equals("stream")){
                body = getString(R.string.web_template, ((Entry)article).getUpdate(((Entry)article).updates.get(0).id).body);
                update = ((Entry)article).updates.get(0);
            } else
                body = getString(R.string.web_template, article.body);
            // The body runs JavaScript and plugins, but file access is off. The HTML is the
            // resource template filled with the body, loaded with a null base URL and an asset
            // path as the history URL.
            entryBody.getSettings().setJavaScriptEnabled(true);
            entryBody.getSettings().setPluginsEnabled(true);
            entryBody.getSettings().setAllowFileAccess(false);
            entryBody.loadDataWithBaseURL(null, body, "text/html", "UTF-8", "file:///android_asset");
            entryBody.setScrollContainer(false);
            entryBody.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            SBNTextView updateComments = (SBNTextView) rootView.findViewById(R.id.entry_update_comments);
            // update is set only for a stream with one update, above. Any other article, a stream
            // with no updates among them, shows its own count.
            if (update != null) {
                if (update.numComments != 1)
                    updateComments.setText(update.numComments + " comments");
                else
                    updateComments.setText(update.numComments + " comment");
            } else {
                if (article.numComments != 1)
                    updateComments.setText(article.numComments + " comments");
                else
                    updateComments.setText(article.numComments + " comment");
            }
            updateComments.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (update != null)
                        entryActivity.commentsClickedUpdate(update.id);
                    else
                        entryActivity.commentsClicked();
                }
            });


            SBNTextView entryTitle = (SBNTextView) rootView.findViewById(R.id.entry_title);
            entryTitle.setText(article.title);
            articlePhoto = (ImageView) rootView.findViewById(R.id.entry_main_image);
            // Without a photo the view is hidden, so its size stays 0 and the layout listener
            // below never requests an image.
            if (article.hasPhoto)
                articlePhoto.setImageResource(R.drawable.entry_photo_placeholder);
            else articlePhoto.setVisibility(View.GONE);

            rootView.findViewById(R.id.entry_blurb).setVisibility(View.GONE);

            // Only this layout sets headerAd, which onResume's ad callback then fills or hides.
            headerAd = (AdImageView) rootView.findViewById(R.id.entry_ad_banner);

            // The follow toggle appears only for articles of type "stream". Its first state comes
            // from a linear scan of the followed ids.
            if (article.type.equals("stream")) {
                rootView.findViewById(R.id.entry_update_flag_follow).setVisibility(View.VISIBLE);
                boolean following = false;
                for (int check : sql.getFollowedEntryIds())
                    if (check == article.id)
                        following = true;
                rootView.findViewById(R.id.entry_update_follow).setSelected(following);
                rootView.findViewById(R.id.entry_update_follow_star).setSelected(following);
                rootView.findViewById(R.id.entry_following_star_button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The followed list is read again on each click instead of being cached,
                        // so a change made elsewhere is respected. The click then adds or removes
                        // the id and sets both star views to match.
                        boolean following = false;
                        for (int check : sql.getFollowedEntryIds())
                            if (check == article.id)
                                following = true;
                        if (!following) {
                            HashMap<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("streamId", Integer.toString(article.id));
                            FlurryAgent.logEvent("streamFollowed", flurryParams);
                            sql.addFollowed(article.id);
                            rootView.findViewById(R.id.entry_update_follow).setSelected(true);
                            rootView.findViewById(R.id.entry_update_follow_star).setSelected(true);
                        } else {
                            sql.removeFollowed(article.id);
                            rootView.findViewById(R.id.entry_update_follow).setSelected(false);
                            rootView.findViewById(R.id.entry_update_follow_star).setSelected(false);
                        }
                    }
                });
            }
        } else {

            // The list branch. In it, the article always has numUpdates of 2 or more when the view
            // is created.
            rootView = inflater.inflate(R.layout.entryfrag_updates, container, false);
            items = sql.getStoredUpdateIds(article.id);

            // The same entry layout is reused as the list header, with author, comments, body and
            // update comments hidden, so only the title, photo, blurb and follow controls remain.
            final View head = inflater.inflate(R.layout.entryfrag, null);
            head.findViewById(R.id.entry_update_flag_follow).setVisibility(View.VISIBLE);
            head.findViewById(R.id.entry_author).setVisibility(View.GONE);
            head.findViewById(R.id.entry_comments).setVisibility(View.GONE);
            head.findViewById(R.id.entry_body).setVisibility(View.GONE);
            head.findViewById(R.id.entry_update_comments).setVisibility(View.GONE);
            // The footer is built here but not attached. onResume attaches it when fewer rows than
            // numUpdates are loaded.
            foot = inflater.inflate(R.layout.newsfeed_footer, null);
            loadMoreButton = foot.findViewById(R.id.footer_button);
            loadMoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    moreUpdates();
                }
            });

            boolean following = false;
            for (int check: sql.getFollowedEntryIds())
                if (check == article.id)
                    following = true;
            if (following) {
                head.findViewById(R.id.entry_update_follow).setSelected( true );
                head.findViewById(R.id.entry_update_follow_star).setSelected( true );
            } else {
                head.findViewById(R.id.entry_update_follow).setSelected( false );
                head.findViewById(R.id.entry_update_follow_star).setSelected( false );
            }
            progress = (SBNSpinner) foot.findViewById(R.id.loadmore_progress);
            progress.setDrawableColor(255,255,255);
            // Same toggle as on the single page, except the star views live in the list header,
            // not in rootView.
            head.findViewById(R.id.entry_following_star_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick (View v){
                    boolean following = false;
                    for (int check : sql.getFollowedEntryIds())
                        if (check == article.id)
                            following = true;
                    if (!following) {
                        HashMap<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("streamId", Integer.toString(article.id));
                        FlurryAgent.logEvent("streamFollowed", flurryParams);
                        sql.addFollowed(article.id);
                        head.findViewById(R.id.entry_update_follow).setSelected(true);
                        head.findViewById(R.id.entry_update_follow_star).setSelected(true);
                    } else {
                        sql.removeFollowed(article.id);
                        head.findViewById(R.id.entry_update_follow).setSelected(false);
                        head.findViewById(R.id.entry_update_follow_star).setSelected(false);
                    }
                }
            });
            SBNTextView updateNum = (SBNTextView) head.findViewById(R.id.entry_update_count);
            // Exactly 1 update reads "New Stream"; other counts read, for example, "5 Updates".
            if (((Entry)article).numUpdates == 1)
                updateNum.setText("New Stream");
            else
                updateNum.setText(((Entry)article).numUpdates + " Updates");
            SBNTextView entryBlurb = (SBNTextView) head.findViewById(R.id.entry_blurb);
            entryBlurb.setText(article.summary);
            // The header banner is hidden and headerAd stays null, because this layout shows ads
            // inside the rows instead.
            head.findViewById(R.id.entry_ad_banner).setVisibility(View.GONE);

            SBNTextView entryTitle = (SBNTextView) head.findViewById(R.id.entry_title);
            entryTitle.setText(article.title);
            articlePhoto = (ImageView) head.findViewById(R.id.entry_main_image);
            if (article.hasPhoto)
                articlePhoto.setImageResource(R.drawable.entry_photo_placeholder);
            else articlePhoto.setVisibility(View.GONE);

            entryUpdates = (ListView) rootView.findViewById(R.id.entry_update_list);

            adapter = new EntryUpdateAdapter();
            // The adapter holds the entry's own updates list by reference, and ad slots are sized
            // to that list's length.
            adapter.setData( ((Entry) article).updates);

            // The header is added before setAdapter, because ListView on older platforms refuses
            // header views added after an adapter is set.
            entryUpdates.addHeaderView(head);
            adPositions = getAdPositions(((Entry) article).updates.size());
            entryUpdates.setAdapter(adapter);
        }

        // Waits until the photo view has a real size and then requests an image sized to those
        // pixels. For example, a 720 by 405 view asks entryPhotoUrl for 720 and 405. The listener
        // then removes itself so the image loads once.
        ViewTreeObserver vto = articlePhoto.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {
                int width = articlePhoto.getWidth();
                int height = articlePhoto.getHeight();

                if (width > 0 && height > 0) // because it can be 0 sometimes
                {
                    OAKImageLoader.start(api.entryPhotoUrl(article.id, width, height), articlePhoto);
                    articlePhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        return rootView;
    }

    /**
     * Reloads only entries; fan posts and updates keep the object read in onCreate. When the list
     * exists, the adapter is pointed at the fresh updates list and redrawn.
     */
    private void renewReader(){
        if (articleType == ARTICLE_ENTRY) {
            article = sql.getEntry(id, false);
            // The adapter exists only in the list layout, which is built only when numUpdates is
            // above 1 at creation.
            if (adapter != null) {
                adapter.setData(((Entry) article).updates);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A new task is created per click, because an AsyncTask can run only once. onPreExecute
     * disables the button while it runs.
     */
    public void moreUpdates() {
        new GetMoreUpdates().execute();
    }

    /**
     * Picks ceil(n/10) distinct random row positions in [0, n), and returns none when there are
     * fewer than 4 updates. For example, n = 4 to 10 gives 1 slot, and n = 25 gives 3. A duplicate
     * draw is retried without counting, and the loop ends because ceil(n/10) never exceeds n when
     * n is 4 or more.
     */
    private HashMap<Integer,Boolean> getAdPositions(int numUpdates) {
        HashMap<Integer,Boolean> positions = new HashMap<Integer, Boolean>();
        if (numUpdates < 4) return positions;
        int numToDisplay = (int) Math.ceil(numUpdates/10.0);
        while (numToDisplay > 0) {
            int newPos = (int) (Math.random() * numUpdates);
            if (!positions.containsKey(newPos)) {
                positions.put(newPos, false);
                numToDisplay--;
            }
        }

        SharedPrefsManager sp = SharedPrefsManager.getInstance();


        // With more than 8 updates, and the shared preference saying the big ad has not been
        // shown, one of the chosen slots is flagged for the full-size ad. With n = 25 and slots
        // {3, 17, 21}, one of those three becomes true.
        boolean fullScreen = (numUpdates > 8 && !sp.getBigAdShown());
        if (fullScreen ) {
            Integer[] indexes = new Integer[positions.size()];
            positions.keySet().toArray(indexes);
            int targetPos = indexes[(int)(Math.random() * indexes.length)];
            positions.put(targetPos, true);
        }
        return positions;
    }

    /**
     * Runs only when at least one slot exists. Each ad kind is fetched only while its field is
     * null, so a parsed ad is reused on later resumes, while a failed parse is tried again.
     */
    private void populateUpdateAds() {

        if (adPositions.size() > 0) {
            if (updateBannerAd == null) {
                api.ad(false, new QueryCallback() {
                    @Override
                    public void onFinished(String result) {
                        if (result != null) {
                            updateBannerAd = JSONParser.parseAd(result);
                            // The rows are bound again, so each banner slot on screen picks up the
                            // cached ad in getView.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).execute((Void)null);
            }
            // Same as the banner request, but passes true to ask for the full-size ad.
            if (updateFullAd == null) {
                api.ad(true, new QueryCallback() {
                    @Override
                    public void onFinished(String result) {
                        if (result != null) {
                            updateFullAd = JSONParser.parseAd(result);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).execute((Void)null);
            }

        }

    }

    /**
     * Binds each update of the stream to a row that carries its number, date, title, excerpt,
     * comment link and an optional ad slot.
     */
    private class EntryUpdateAdapter extends BaseAdapter {

        private ArrayList<Update> updates;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View res = convertView;
            if (res == null){
                res = getActivity().getLayoutInflater().inflate(R.layout.update_item_headered, null);
            }

            final Update update = getItem(position);

            // Rows count down from the total. With 12 updates, row 0 shows "12 of 12" and row 11
            // shows "1 of 12".
            int count = ((Entry)EntryFrag.this.article).numUpdates - position;

            SBNTextView updateNum = (SBNTextView) res.findViewById(R.id.update_item_num);
            updateNum.setText(Integer.toString(count));

            SBNTextView updateTotal = (SBNTextView) res.findViewById(R.id.update_item_total);
            updateTotal.setText("of " + ((Entry)article).numUpdates);

            SBNTextView uDate = (SBNTextView) res.findViewById(R.id.update_date_text);
            // The Joda pattern gives the full month name, the day, the hour on a 12-hour clock,
            // the minutes and the AM/PM marker.
            String date = new DateTime(update.publishedOn).toString("MMMM d h:mm aa");

            uDate.setTextColor(getResources().getColor(R.color.sbnRed));

            uDate.setText(date);

            TextView lSectionTitle = (TextView) res.findViewById(R.id.update_item_title);
            lSectionTitle.setText(update.title);

            TextView entryBody = (TextView) res.findViewById(R.id.update_body);
            TextView readMore = (TextView) res.findViewById(R.id.stream_readmore);
            readMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The viewer gets the update id, the stream id, the row's display number, and
                    // the stored update ids as read from SQL at click time, so ids loaded since
                    // binding are included.
                    Intent i = new Intent(getActivity(), UpdateViewer.class);
                    i.putExtra("entryId", update.id);
                    items = sql.getStoredUpdateIds(article.id);
                    i.putExtra("updates", items);
                    i.putExtra("streamId",article.id);
                    i.putExtra("updateNum",((Entry) article).numUpdates - position);
                    getActivity().startActivity(i);
                }
            });
            entryBody.setText(update.excerpt);
            TextView streamComment = (TextView) res.findViewById(R.id.stream_comment);
            if (update.numComments == 1) streamComment.setText(update.numComments + " comment");
            else streamComment.setText(update.numComments + " comments");
            streamComment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    entryActivity.commentsClickedUpdate(update.id);
                }
            });

            // Visibility is set on every bind because convertView may be a recycled row with a
            // different slot. A slot shows its ad only after populateUpdateAds has filled the
            // matching field.
            AdImageView ad = (AdImageView) res.findViewById(R.id.entry_update_ad);
            if (adPositions.containsKey(position)) {
                ad.setVisibility(View.VISIBLE);
                if ( adPositions.get(position) ) { //fullscreen
                    if ( updateFullAd != null )
                        ad.setAd(updateFullAd);
                } else  if (updateBannerAd != null) { //banner
                    ad.setAd(updateBannerAd);
                }
            } else ad.setVisibility(View.GONE);


            // Binding can be the first point where the row count reaches numUpdates, so the footer
            // is dropped here too, under the same test as in onResume.
            if (adapter.getCount() >= ((Entry)article).numUpdates && showingLoadMore) {
                entryUpdates.removeFooterView(foot);
                showingLoadMore = false;
            }
            return res;
        }

        @Override
        public int getCount() {
            return updates.size();
        }

        @Override
        public Update getItem(int i) {
            return updates.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable ids; the position serves as the id.
            return i;
        }

        /**
         * Stores the list reference without copying it. The caller must call notifyDataSetChanged
         * for the list to redraw.
         */
        public void setData(ArrayList<Update> newUpdates){
            updates = newUpdates;
        }
    }

    /**
     * Loads the next page of updates. The footer shows a spinner and "Loading" before the fetch
     * and is restored afterwards. The fetch uses the last stored update id as its paging point,
     * stores the results and rebinds the list.
     */
    public class GetMoreUpdates extends AsyncTask<Void, Void, Void> {

        TextView tv;
        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
            tv = (TextView) foot.findViewById(R.id.load_more_button);
            tv.setText("Loading");
            loadMoreButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
             // Without a network nothing is fetched, but onPostExecute still restores the footer
             // and rebinds the same data.
             if (app.isNetworkAvailable()) {
                items = sql.getStoredUpdateIds(article.id);
                int lastUpdate = items[items.length - 1];
                // When the last stored id equals the stream's own id, no request is made.
                if (lastUpdate != article.id) {
                    Query q = api.moreUpdates(lastUpdate, article.id, null);
                    try {
                        q.executeInThread();
                    } catch (Query.ConnectionException e) {
                        // A toast must be shown on the UI thread. Returning early skips parsing
                        // and storage, but onPostExecute still runs and resets the button.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                app.toastConnectionError();
                            }
                        });
                        return null;
                    }
                    ArrayList<Entry> newUpdates = JSONParser.parseEntryIndex(q.getResult());
                    sql.addEntries(newUpdates);
                    // The entry is re-read after the new rows are stored, so its updates list and
                    // numUpdates include them.
                    article = sql.getEntry(id,false);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progress.setVisibility(View.GONE);
            tv.setText("Load More");
            loadMoreButton.setEnabled(true);
            // Ad slots are drawn again for the new length, so ad placement can move after each
            // load.
            adPositions = getAdPositions(((Entry) article).updates.size());
            adapter.setData(((Entry) article).updates);
            adapter.notifyDataSetChanged();

            // Same footer rule as in onResume: the footer is removed once the row count reaches
            // numUpdates.
            if (adapter.getCount()>=((Entry) article).numUpdates && showingLoadMore) {
                entryUpdates.removeFooterView(foot);
                showingLoadMore = false;
            }
        }
    }
}
