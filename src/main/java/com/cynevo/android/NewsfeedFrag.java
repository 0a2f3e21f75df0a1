/*
 * Shows a scrolling feed of entries, either the lineup-wide main feed or one league, team, group
 * or community feed chosen by the fragment arguments, always drawn from the local SQL cache.
 * onCreateView builds the list, its load-more footer, and either a text header or, for blog
 * communities, a second fan-post list with a toggle. onResume then loads cached rows, restores the
 * saved scroll position and decides whether to force a refresh, so it depends on the views made in
 * onCreateView. Pull-to-refresh and the footer button both start GetDataTask, which fetches one
 * page in the background, writes it to the cache and then reloads the adapter from the cache while
 * keeping the scroll position. onPause saves the scroll position that onResume restores.
 */
package com.cynevo.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cynevo.android.model.Community;
import com.cynevo.android.model.Entry;
import com.cynevo.android.model.FanPost;
import com.cynevo.android.model.Query;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.model.Update;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.util.Util;
import com.cynevo.android.widget.PullToRefreshListView;
import com.cynevo.android.widget.SBNSpinner;
import com.cynevo.android.widget.SBNTextView;
import com.willowtreeapps.android.shared.OAKImageLoader;
import com.willowtreeapps.android.shared.lv.AmazingListView;
import com.willowtreeapps.android.shared.lv.FilterAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class NewsfeedFrag extends Fragment {
    /**
     * Bundle keys read in onCreate; callers must supply the feed id, feed type and main flag under
     * these names.
     */
    public static final String ARG_FEEDID = "feedId";
    public static final String ARG_FEEDTYPE = "feedType";
    public static final String ARG_MAIN = "main";
    /**
     * When true, onResume reads the cached FEED_MAIN list under id 0 instead of feedId and fills
     * all four id arrays from the lineup tables.
     */
    boolean main;
    int feedId;
    int feedType;
    ArrayList<Entry> entries;
    SBNMain sm;
    DisplayMetrics metrics;
    LayoutInflater inflater;
    SBNTextView loadMore;
    PullToRefreshListView newsFeed;
    NewsfeedAdapter nAdapter;
	SQLManager sql;
	SBNApplication app;
	SharedPrefsManager sharedPrefs;
	SBNApi api;
	View footer;
    /**
     * Filters handed to the entries API. For a non-main feed only the array matching feedType is
     * set, as a single element holding feedId, and GetDataTask reads element 0 of that one array.
     */
    int[] displayLeagueIds = null;
    int[] teamIds = null;
    int[] displayGroupIds = null;
    int[] communityIds = null;
    /**
     * Page asked of the API: reset to 1 on pull-to-refresh and raised by each load-more tap, so
     * the first tap after a refresh asks for page 2.
     */
    int pageNum = 1;
    /**
     * Set true when a refresh starts and cleared once a later page comes back with fewer than 10
     * entries; onResume shows the footer only while this is true and the cache is not empty.
     */
    boolean loadMoreShown;
    ImageView fadingEdge;
    SBNSpinner loadmoreProgress;
    View footerButton;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
    	super.onCreate(savedInstanceBundle);
    	// Shared singletons fetched once; every database and network call below, including those
    	// in the tasks, goes through these fields.
    	sharedPrefs = SharedPrefsManager.getInstance(); 
    	app = (SBNApplication) getActivity().getApplication();
        sql = SQLManager.getInstance();
        api = SBNApi.getInstance();

    	// The fragment must be created with an arguments bundle, or the next line throws a
    	// NullPointerException.
    	Bundle args = getArguments();
        main = args.getBoolean(ARG_MAIN);
        feedId = args.getInt(ARG_FEEDID, 0);
        feedType = args.getInt(ARG_FEEDTYPE, 0);

        // sm stays null under any other host activity, so each use of sm below sits behind an
        // instanceof SBNMain check.
        if (getActivity() instanceof SBNMain) {
        	sm = (SBNMain) getActivity();
        }
        
        // Screen metrics are kept for the update gallery, whose cards are sized to 80% of the
        // screen width.
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        inflater = getActivity().getLayoutInflater();
        
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        if (main) {
	        // The main feed's cached list lives under list id 0 with type FEED_MAIN, and its
	        // filters come from the user's lineup.
	        entries = sql.getEntries(0, SQLManager.FEED_MAIN);
	        displayLeagueIds = sql.getLineupDisplayLeagueIds();
			teamIds = sql.getLineupTeamIds();
			displayGroupIds = sql.getLineupDisplayGroupIds();
			communityIds = sql.getLineupCommunityIds();
        } else {
        	entries = sql.getEntries(feedId, feedType);
        	// Only the array matching feedType gets feedId; for example a team feed with id 42
        	// gives teamIds = {42} and leaves the other three null.
        	if (feedType == SQLManager.FEED_DISPLAY_LEAGUE) {
        		displayLeagueIds = new int[] {feedId};
        	} else if (feedType == SQLManager.FEED_TEAM) {
        		teamIds = new int[] {feedId};
        	} else if (feedType == SQLManager.FEED_DISPLAY_GROUP) {
        		displayGroupIds = new int[] {feedId};
        	} else if (feedType == SQLManager.FEED_COMMUNITY) {
        		communityIds = new int[] {feedId};
        	}
        }
        // A new adapter wraps the list just read from the cache on each resume; GetDataTask later
        // swaps in fresh lists through setEntries.
        nAdapter = new NewsfeedAdapter(entries);
        newsFeed.setAdapter(nAdapter);
        newsFeed.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
		        // The fading edge is hidden while the first row is visible and shown once the list
		        // scrolls past it; the visibility test avoids resetting it on every scroll event.
		        if (firstVisibleItem == 0) {
		        	fadingEdge.setVisibility(View.INVISIBLE);
		        } else if (firstVisibleItem > 0 && fadingEdge.getVisibility() == View.INVISIBLE) {
		        	fadingEdge.setVisibility(View.VISIBLE);
		        }
			}
        	
        });
        // loadMoreShown starts false, so before any refresh the footer is hidden even when cached
        // rows exist.
        if (entries.size() > 0 && loadMoreShown) {
        	footerButton.setVisibility(View.VISIBLE);
        } else {
        	footerButton.setVisibility(View.GONE);
        }


    	// Posted to the list's queue so the saved position is applied after the adapter change
    	// above; pos[0] is the row index and pos[1] the pixel offset that onPause stored.
    	newsFeed.post(new Runnable(){

			@Override
			public void run() {
				int[] pos = sql.getFeedScroll(feedId, feedType);
				newsFeed.setSelectionFromTop(pos[0], pos[1]);
			}});
		
        // comm is only loaded in onCreateView for community feeds, and the && keeps it from being
        // read for any other feed type.
        if (feedType == SQLManager.FEED_COMMUNITY && comm.type.toLowerCase().equals("blog")) {
            	fPosts = sql.getFanPosts(feedId, feedType);
            	// Cached fan posts are put in the FanPost natural order before the adapter gets
            	// them, matching the order GetFanPostTask uses for fetched posts.
            	Collections.sort(fPosts);
                fAdapter = new FanFeedAdapter();
                fAdapter.setData(fPosts);
                fanFeed.setAdapter(fAdapter);        		
        }
        
        // A new session forces one refresh and clears its flag, so only the first feed resumed in
        // that session refreshes by this rule; otherwise a non-main feed refreshes the first time
        // the cache says it never has, and the main feed only when its cache is empty.
        if (sharedPrefs.isNewSession()) {
            	newsFeed.forceRefresh();
            	sharedPrefs.setNewSession(false);
        } else if (!main) {
        	if (!sql.getFeedHasRefreshed(feedId, feedType)) {
                // The flag is written before the refresh starts, so a fetch that fails still
                // counts and does not trigger another automatic refresh on the next resume.
                sql.setFeedHasRefreshed(feedId, feedType);
                newsFeed.forceRefresh();
            }
        } else {
            if (entries.size() == 0) {
            	newsFeed.forceRefresh();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and the pixel offset of its top edge so onResume can put the
        // list back where it was.
        int position = newsFeed.getFirstVisiblePosition();
        int top = 0;
        View v = newsFeed.getChildAt(0);
        if (v != null) {
            top = v.getTop();
        }
        // A list at its very top is stored as row 1 with offset 0; for example first row 0 with
        // top -12 is saved as (1, 0).
        if (position == 0) {
    		position = 1;
    		top = 0;
    	}
        sql.setFeedScroll(feedId, feedType, position, top);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// attachToRoot is false because the fragment framework adds the returned view to the
    	// container itself.
    	View v = inflater.inflate(R.layout.newsfeedfrag, container, false);
    	boolean needsHeader = false;
    	newsFeed = (PullToRefreshListView) v.findViewById(R.id.newsfeed_list);
    	// The footer is added here, before onResume sets the adapter, which ListView required on
    	// older platform versions.
    	footer = inflater.inflate(R.layout.newsfeed_footer, null);
    	newsFeed.addFooterView(footer);
    	loadMore = (SBNTextView) footer.findViewById(R.id.load_more_button);
    	loadmoreProgress = (SBNSpinner) footer.findViewById(R.id.loadmore_progress);
    	loadmoreProgress.setDrawableColor(255,255,255);
    	footerButton = footer.findViewById(R.id.footer_button);
    	// Each tap with network raises pageNum and requests that page with shouldAppend true;
    	// without network the page number stays as it was and only a toast is shown.
    	footerButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (app.isNetworkAvailable()) {
					pageNum++;
					getData(main, displayLeagueIds, teamIds, displayGroupIds, communityIds, feedType, pageNum, true);
				} else {
					Toast.makeText(getActivity(), "Network unavailable.", Toast.LENGTH_SHORT).show();
				}
			}});
        
        // Blog communities get a fan-post list with a blog/fan toggle; any other community, and
        // every other feed type, gets a plain text header instead.
        if (feedType == SQLManager.FEED_COMMUNITY) {
        	comm = sql.getCommunity(feedId);
            if (comm.type.toLowerCase().equals("blog")) {
                fanFeed = (AmazingListView) v.findViewById(R.id.fanpost_list);
                final SBNSpinner fanfeedProgress = (SBNSpinner) v.findViewById(R.id.fanfeed_progress_spinner);
                fanfeedProgress.setDrawableColor(0,0,0);
                fanfeedProgressContainer = v.findViewById(R.id.fanfeed_progress_container);
                fAdapter = new FanFeedAdapter();
                // The fan-post fetch starts here; its onPostExecute runs later on the UI thread
                // and fills fAdapter, which is the adapter attached on the next line.
                fanFeed.setPinnedHeaderView(inflater.inflate(R.layout.fanpost_pinned_header, fanFeed, false));
                getFanPosts();
                fanFeed.setAdapter(fAdapter);
                v.findViewById(R.id.fan_blog_container).setVisibility(View.VISIBLE);
                SBNTextView blogTitle = (SBNTextView) v.findViewById(R.id.blog_title_text);
                blogTitle.setText(comm.name);
                if (comm.name != null && !comm.name.equals("")) {
                	// Example: a mainBackgroundColor of "1A2B3C" parses to 0x1A2B3C and adding
                	// 0xFF000000 gives opaque 0xFF1A2B3C; a string that does not parse as hex
                	// leaves opaque white.
                	int color = 0xFFFFFFFF;
                	try {
                		// parsed colour is RGB only; add a full alpha channel
                		color = Integer.parseInt(comm.mainBackgroundColor, 16) + 0xFF000000;
                	} catch (NumberFormatException e) {}
			        v.findViewById(R.id.fan_blog_container).setBackgroundColor(color);
                }
                
                blogButton = v.findViewById(R.id.blog_button);
	            fanButton = v.findViewById(R.id.fan_button);
            	// The blog view starts selected, so the news list is what shows first.
            	blogButton.setSelected(true);
		        // Shows the fan-post list in place of the news list; the spinner appears only when
		        // no fan posts have been loaded yet.
		        fanButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// log fanpostSectionView					
						FlurryAgent.logEvent("fanpostSectionView");
						
						fanButton.setSelected(true);
						blogButton.setSelected(false);
			        	fanFeed.setVisibility(View.VISIBLE);
			        	if (fAdapter.getCount() == 0) {
				        	fanfeedProgressContainer.setVisibility(View.VISIBLE);
			        	}
			        	newsFeed.setVisibility(View.GONE);
			        	fadingEdge.setVisibility(View.INVISIBLE);
					}});
		        
		        // Reverses the fan button: hides the fan list and its spinner and brings back the
		        // news list and fading edge.
		        blogButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						fanButton.setSelected(false);
						blogButton.setSelected(true);
			        	fanFeed.setVisibility(View.GONE);
			        	fanfeedProgressContainer.setVisibility(View.GONE);
			        	newsFeed.setVisibility(View.VISIBLE);
			        	fadingEdge.setVisibility(View.VISIBLE);
					}});

            } else {
            	needsHeader = true;
            }
        } else {
        	needsHeader = true;
        }
        
        // The header text is looked up from the cache for the feed type; when no case matches,
        // name stays null and no header is added.
        if (needsHeader) {
			String name = null;
			switch (feedType) {
			case SQLManager.FEED_COMMUNITY:{
				// This local comm hides the field of the same name and is only used to read the
				// header text.
				Community comm = sql.getCommunity(feedId);
				name = comm.name;
				break;
			}
			case SQLManager.FEED_TEAM: {
				name = sql.getTeamNameById(feedId);
				break;
			}
			case SQLManager.FEED_DISPLAY_GROUP: {
				name = sql.getDisplayGroup(feedId).name;
				break;
			}
			case SQLManager.FEED_DISPLAY_LEAGUE: {
				name = sql.getDisplayLeague(feedId).name;
				break;
			}
			}
			if (name != null) {
		        View header = inflater.inflate(R.layout.newsfeed_nonblogheader, null);
				newsFeed.addHeaderView(header);
				((TextView) header.findViewById(R.id.newsfeed_header_text)).setText(name);	        
			}
        }
    	
        // A refresh goes back to page 1, clears the saved scroll to (0, 0) and requests page 1
        // without appending; loadMoreShown is set at once, before the task ends, and the task may
        // clear it again.
        newsFeed.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){

			@Override
			public void onRefresh() {
			    	pageNum = 1;
					sql.setFeedScroll(feedId, feedType, 0, 0);
			    	getData(main, displayLeagueIds, teamIds, displayGroupIds, communityIds, feedType, pageNum, false);
			    	
			    	loadMoreShown = true;
			}
    		
    	});
        
        // fadingEdge is found last; the listeners above only touch it when they run, which is
        // after this assignment.
        fadingEdge = (ImageView) v.findViewById(R.id.newsfeed_list_fading_edge);

    	return v;
    }
    
    Community comm;
    View fanfeedProgressContainer;
    ArrayList<FanPost> fPosts;
    AmazingListView fanFeed;
    FanFeedAdapter fAdapter;
    View fanButton;
    View blogButton;
	
	/**
	 * The filters and page are passed in rather than read by the task, so each task works on the
	 * values at the moment of the call; every call starts its own task.
	 */
	public void getData(boolean main, int[] displayLeagueIds, int[] teamIds, int[] displayGroupIds, int[] communityIds, int ft, int pageNum, boolean shouldAppend) {
		new GetDataTask(main, displayLeagueIds, teamIds, displayGroupIds, communityIds, ft, pageNum, shouldAppend).execute((Void) null);
	}
	
    public void getFanPosts() {

        new GetFanPostTask().execute();
    	
    }

    /**
     * Fetches fan posts for comm in the background, sorts them, stores them and their list order
     * in the cache, and shows them in onPostExecute; a null fanPosts marks a connection failure or
     * no network.
     */
    private class GetFanPostTask extends AsyncTask<Void, Void, Void>{
        ArrayList<FanPost> fanPosts;
        
    	@Override
		protected Void doInBackground(Void... params) {
    		if (app.isNetworkAvailable()) {
	    		// comm must already be set, which onCreateView does before it calls getFanPosts.
	    		Query q = api.fanpostsIndex(comm.id, null);
	    		try {
	    			q.executeInThread();
	    		} catch (Query.ConnectionException e) {
	    			fanPosts = null;
	    			return null;
	    		}
	    		fanPosts = JSONParser.parseFanPosts(q.getResult());
	    		Collections.sort(fanPosts);
	    		sql.addFanPosts(fanPosts);
	    		int[] items = new int[fanPosts.size()];
	    		for (int i = 0; i < items.length; i++) {
	    			items[i] = fanPosts.get(i).id;
	    		}

	    		// Records the list order for this community feed, which onResume reads back
	    		// through getFanPosts(feedId, feedType).
	    		sql.updateFanPostList(fanPosts, comm.id, feedType);
	    		
    		}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Success needs network at posting time as well as a non-null list; otherwise a
			// connection-error toast is shown and the spinner stays as it was.
			if (app.isNetworkAvailable() && fanPosts != null) {
	            fanFeed.setAdapter(fAdapter);

	            fanfeedProgressContainer.setVisibility(View.GONE);
                
                fAdapter.setData(fanPosts);
                fAdapter.notifyDataSetChanged();

			} else {
				app.toastConnectionError();
			}
		}

    }
   
	/**
	 * Sectioned adapter for fan posts: the in-row and pinned section headers both show the
	 * uppercased full section name for the row's section.
	 */
	private class FanFeedAdapter extends FilterAdapter<FanPost> {

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        	// The header is shown only for rows that FilterAdapter marks as starting a section and
        	// hidden otherwise, since rows can carry a header view either way.
        	if (displaySectionHeader) {
	            TextView lSectionTitle = (TextView) view.findViewById(R.id.fanpost_header);
	            lSectionTitle.setText(getSectionsWithFullName()[getSectionForPosition(position)].toUpperCase());

        		view.findViewById(R.id.fanpost_header).setVisibility(View.VISIBLE);
	        } else {
	        	view.findViewById(R.id.fanpost_header).setVisibility(View.GONE);

	        }
	    }
		@Override
		public View getAmazingView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated for every position and convertView is not used; the row reuses
			// the newsfeed layout and hides its stream parts.
			View res = getActivity().getLayoutInflater().inflate(R.layout.newsfeed_item, null);
	        final FanPost f = (FanPost) getItem(position);
	        SBNTextView mTitle = (SBNTextView) res.findViewById(R.id.newsfeed_item_title);
	        mTitle.setText(f.title);
			res.findViewById(R.id.newsfeed_item_content).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), EntryActivity.class);
					intent.putExtra("fanpostId", f.id);
					getActivity().startActivity(intent);
				}
			});
			ImageView preview = (ImageView) res.findViewById(R.id.newsfeed_item_image_preview);
			// Fan-post previews are requested at 66 by 66, smaller than the 100 by 100 used for
			// entries.
			OAKImageLoader.start(api.entryPhotoUrl(f.id, 66, 66), preview);
		    SBNTextView mAuthor = (SBNTextView) res.findViewById(R.id.newsfeed_item_author);
		    mAuthor.setText("By " + f.authorName);
		    SBNTextView mComm = (SBNTextView) res.findViewById(R.id.newsfeed_item_community);
		    mComm.setText(f.communityName);
		    res.findViewById(R.id.newsfeed_update_flag_follow).setVisibility(View.GONE);
	        SBNTextView mDate = (SBNTextView) res.findViewById(R.id.newsfeed_date_text);
	        DateTime dt = new DateTime(f.publishedOn);
	        
	        res.findViewById(R.id.newsfeed_update_scroller_container).setVisibility(View.GONE);
	    	
	        String commentDate = "";
	        // Zero comments add no suffix, one gives " | 1 comment" and, for example, five give "
	        // | 5 comments".
	        if (f.numComments == 1) {
	        	commentDate = " | " + Integer.toString(f.numComments) + " comment";
	        }
	        if (f.numComments > 1) {
	        	commentDate = " | " + Integer.toString(f.numComments) + " comments";
	        }
	        // Joda pattern giving the full month name, the day, 12-hour time and an AM/PM marker.
	        String dateText = dt.toString("MMMM d h:mm aa");
	        mDate.setText(dateText + commentDate);
	        mDate.setVisibility(View.VISIBLE);
	        // The divider is hidden on the last row and on the last recommended post directly
	        // before the first recent one; the position < getCount() - 1 test keeps
	        // getItem(position + 1) in range.
	        if (position == getCount() - 1 || (f.section == FanPost.FPType.RECOMMENDED && position < getCount() - 1 && ((FanPost) getItem(position + 1)).section == FanPost.FPType.RECENT)) {
	        	res.findViewById(R.id.newsfeed_divider).setVisibility(View.INVISIBLE);
	        }
			return res;
		}
		
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {        	
	        TextView lSectionHeader = (TextView)header;


            lSectionHeader.setText(getSectionsWithFullName()[getSectionForPosition(position)].toUpperCase());

	        
	    }
			
	}

	
	/**
	 * Entry adapter for the main list; rows differ for entries with or without a photo and for
	 * stream entries, which carry an update gallery and a follow star.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private class NewsfeedAdapter extends BaseAdapter {
		
		// Starts as the same list the fragment read in onResume; addEntries adds to whichever list
		// was given last.
		private List<Entry> entries;
		
		// Placeholder image passed to the image loader with each entry photo request.
		Drawable dummy;

		// Written in the gallery adapter's getView, so it holds the update whose card was built
		// most recently.
		Update selectedUpdate;
		
	    public NewsfeedAdapter(ArrayList e) {
	        entries = e;
			dummy = getResources().getDrawable(R.drawable.article_placeholder);

	    }

	    public int getCount() {
	        return entries.size();
	    }

	    public Entry getItem(int i) {
	        return entries.get(i);
	    }

	    // Row ids are just positions, so they change whenever the list is reloaded.
	    public long getItemId(int i) {
	        return i;
	    }
	    
	    public void setEntries(ArrayList<Entry> e) {
	    	entries = e;
	    }
	    
	    public void addEntries(ArrayList<Entry> e) {
	    	entries.addAll(e);
	    }

	    public View getView(int i, View view, ViewGroup viewGroup) {
	        View v;
	        // Recycled rows keep the previous row's visibility settings, so the branches below set
	        // the visibility of each part they rely on.
	        if (view == null) { // if it's not recycled, initialize some attributes
	            v = inflater.inflate(R.layout.newsfeed_item, null);
	        } else {
	            v = view;
	        }
	        
	        final Entry e = getItem(i);
	        
	        // Ids of all updates in the entry, not just the five in the gallery, are handed to
	        // UpdateViewer when a card is tapped.
	        final int[] items = new int[e.updates.size()];
			for (int x = 0; x < items.length; x++) {
				items[x] = e.updates.get(x).id;
			}
	                
	        
	        // With a photo, author and community get their own lines; without one, both share the
	        // author line as "By name | community".
	        if (e.hasPhoto) {
	        	ImageView preview = (ImageView) v.findViewById(R.id.newsfeed_item_image_preview);
		        preview.setVisibility(View.VISIBLE);
		        OAKImageLoader.start(api.entryPhotoUrl(e.id, 100, 100), preview, dummy, null);
		        SBNTextView mAuthor = (SBNTextView) v.findViewById(R.id.newsfeed_item_author);
		        mAuthor.setVisibility(View.VISIBLE);
			    mAuthor.setText("By " + e.authorName);
			    SBNTextView mComm = (SBNTextView) v.findViewById(R.id.newsfeed_item_community);
			    mComm.setText(e.communityName);
			    mComm.setVisibility(View.VISIBLE);
	        } else {
	        	v.findViewById(R.id.newsfeed_item_image_preview).setVisibility(View.GONE);
	        	v.findViewById(R.id.newsfeed_item_community).setVisibility(View.GONE);
	        	SBNTextView mAuthor = (SBNTextView) v.findViewById(R.id.newsfeed_item_author);
	        	mAuthor.setText("By " + e.authorName + " | " + e.communityName);
	        }
	        
	        SBNTextView mTitle = (SBNTextView) v.findViewById(R.id.newsfeed_item_title);
	        mTitle.setText(e.title);
	        
			v.findViewById(R.id.newsfeed_item_content).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), EntryActivity.class);
					intent.putExtra("entryId", e.id);
					getActivity().startActivity(intent);
				}
			});
	        
	        // Stream entries show the follow flag, an update count and possibly a gallery, and
	        // hide the date line; other entries show date and comment count instead.
	        if (e.type.equals("stream")) {
                v.findViewById(R.id.newsfeed_update_flag_follow).setVisibility(View.VISIBLE);
                boolean following = false;
                // Followed ids are read from the database and scanned for each stream row as it is
                // bound.
                for (int check : sql.getFollowedEntryIds()) {
                    if (check == e.id) {
                        following = true;
                        break;
                    }
                }
                // One update shows "New Stream" with no gallery; any other count, zero included,
                // shows for example "7 Updates" and the gallery.
                if (e.numUpdates == 1) {
                    SBNTextView mUpdateCount = (SBNTextView) v.findViewById(R.id.newsfeed_update_count);
                    mUpdateCount.setText("New Stream");
                    v.findViewById(R.id.newsfeed_update_scroller_container).setVisibility(View.GONE);
                } else {
		        	SBNTextView mUpdateCount = (SBNTextView) v.findViewById(R.id.newsfeed_update_count);
		        	mUpdateCount.setText(Integer.toString(e.numUpdates) + " Updates");
		        	final Gallery updateGallery = (Gallery) v.findViewById(R.id.newsfeed_update_scroller);
		        	v.findViewById(R.id.newsfeed_update_scroller_container).setVisibility(View.VISIBLE);
			        updateGallery.setAdapter(new BaseAdapter(){
						// The gallery holds at most the first five updates; subList returns a view
						// backed by e.updates, not a copy.
						List<Update> updates = setUpdates(e.updates);

						private List<Update> setUpdates(List<Update> listIn) {
							if (listIn.size() > 5) {
								return listIn.subList(0, 5);
							}
							return listIn;
						}

						@Override
						public int getCount() {
							return updates.size();
						}

						@Override
						public Update getItem(int position) {
							return updates.get(position);
						}

						@Override
						public long getItemId(int position) {
							return position;
						}

						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							Update u = getItem(position);
							selectedUpdate = u;
							View v = inflater.inflate(R.layout.update_item, null);                
					        v.findViewById(R.id.update_box).setBackgroundResource(R.drawable.update_bg_gray);
					        v.findViewById(R.id.update_container).setBackgroundResource(R.drawable.update_bg_white1);
					        SBNTextView date = (SBNTextView) v.findViewById(R.id.update_date_text);
					        DateTime dt = new DateTime(u.publishedOn);
					        String dateText = dt.toString("MMMM d h:mm aa");
					        date.setText(dateText);
					        // Cards count down from the total: with 12 updates the card at
					        // position 0 reads 12 and the one at position 4 reads 8, each followed
					        // by "of 12".
					        int count = e.numUpdates - position;
					        SBNTextView updateNum = (SBNTextView) v.findViewById(R.id.update_item_num);
					        updateNum.setText(Integer.toString(count));
					        SBNTextView updateTitle = (SBNTextView) v.findViewById(R.id.update_item_title);
					        updateTitle.setText(u.title);
					        SBNTextView updateTotal = (SBNTextView) v.findViewById(R.id.update_item_total);
					        updateTotal.setText("of " + Integer.toString(e.numUpdates));
					        // Each card is 80% of the screen width; for example 1080 pixels gives
					        // 864.
					        int width = (int) (metrics.widthPixels * 0.8);

							v.setLayoutParams(new Gallery.LayoutParams(width, Gallery.LayoutParams.WRAP_CONTENT));
					        return v;
						}
			        });
			        // A tap logs a Flurry event and opens UpdateViewer with the tapped update id
			        // under "entryId", every update id, the stream id and the same countdown
			        // number the card shows.
			        updateGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
						    Intent intent = new Intent(getActivity(), UpdateViewer.class);
						    Update newU = (Update) updateGallery.getAdapter().getItem(position);
						    HashMap<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("updateId", Integer.toString(newU.id));
							FlurryAgent.logEvent("updateSideSwipeTap", flurryParams);
						    intent.putExtra("entryId", newU.id);
		                    intent.putExtra("updates", items);
						    intent.putExtra("streamId", e.id);
			        		intent.putExtra("updateNum", e.numUpdates - position);
			        		getActivity().startActivity(intent);
						}
			        });
                }
		        // Stream rows drop the date, author and community lines whether or not the gallery
		        // is shown.
		        v.findViewById(R.id.newsfeed_date_text).setVisibility(View.GONE);
		        v.findViewById(R.id.newsfeed_item_author).setVisibility(View.GONE);
		        v.findViewById(R.id.newsfeed_item_community).setVisibility(View.GONE);
		        if (following) {
		            v.findViewById(R.id.newsfeed_update_follow).setSelected(true);
		            v.findViewById(R.id.newsfeed_update_follow_star).setSelected(true);
		        } else {
		            v.findViewById(R.id.newsfeed_update_follow).setSelected(false);
		            v.findViewById(R.id.newsfeed_update_follow_star).setSelected(false);
		        }
		        // The click rechecks the database instead of using the following flag from
		        // binding, so it toggles from the state stored at click time.
		        v.findViewById(R.id.newsfeed_following_star_button).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
		                boolean following = false;
		                for (int check : sql.getFollowedEntryIds()) {
		                    if (check == e.id) {
		                        following = true;
		                        break;
		                    }
		                }
		                if (!following) {
						    HashMap<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("streamId", Integer.toString(e.id));
							FlurryAgent.logEvent("streamFollowed", flurryParams);
		                    sql.addFollowed(e.id);
                            v.findViewById(R.id.newsfeed_update_follow).setSelected(true);
                            v.findViewById(R.id.newsfeed_update_follow_star).setSelected(true);
		                } else {
		                    sql.removeFollowed(e.id);
                            v.findViewById(R.id.newsfeed_update_follow).setSelected(false);
                            v.findViewById(R.id.newsfeed_update_follow_star).setSelected(false);
		                }
		                // Lets the hosting SBNMain refresh its count of followed streams after a
		                // follow or unfollow.
		                if (getActivity() instanceof SBNMain) {
		                    sm.updateFollowNum();
		                }
					}});
	        } else {
	        	v.findViewById(R.id.newsfeed_update_flag_follow).setVisibility(View.GONE);
		        v.findViewById(R.id.newsfeed_date_text).setVisibility(View.VISIBLE);
		        v.findViewById(R.id.newsfeed_item_author).setVisibility(View.VISIBLE);
		        SBNTextView mDate = (SBNTextView) v.findViewById(R.id.newsfeed_date_text);
		        DateTime dt = new DateTime(e.publishedOn);
		        
		        v.findViewById(R.id.newsfeed_update_scroller_container).setVisibility(View.GONE);

		        String commentDate = "";
		        if (e.numComments == 1) {
		        	commentDate = " | " + Integer.toString(e.numComments) + " comment";
		        }
		        if (e.numComments > 1) {
		        	commentDate = " | " + Integer.toString(e.numComments) + " comments";
		        }
		        String dateText = dt.toString("MMMM d h:mm aa");
		        mDate.setText(dateText + commentDate);
		        mDate.setVisibility(View.VISIBLE);
	        }
	        
	        // The last row hides its divider; the else branch restores it on recycled views.
	        if (i == getCount() - 1) {
	        	v.findViewById(R.id.newsfeed_divider).setVisibility(View.INVISIBLE);
	        } else {
	        	v.findViewById(R.id.newsfeed_divider).setVisibility(View.VISIBLE);
	        }
	        
	        return v;
	    }
	    
	}	

	/**
	 * Loads one page of entries: onPreExecute puts the footer into a loading state, doInBackground
	 * fetches and caches the page, and onPostExecute reloads the list from the cache and resets
	 * the footer.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void>{
		ArrayList<Entry> newEntries;
		boolean main;
		int[] displayLeagueIds = null;
	    int[] teamIds = null;
	    int[] displayGroupIds = null;
	    int[] communityIds = null;
	    int pageNum = 1;
	    int feedType;
	    boolean append;
	    
	    public GetDataTask(boolean main, int[] displayLeagueIds, int[] teamIds, int[] displayGroupIds, int[] communityIds, int feedType, int pageNum, boolean shouldAppend) {
	    	this.main = main;
	    	this.displayLeagueIds = displayLeagueIds;
	    	this.teamIds = teamIds;
	    	this.displayGroupIds = displayGroupIds;
	    	this.communityIds = communityIds;
	    	this.feedType = feedType;
	    	this.pageNum = pageNum;
	    	append = shouldAppend;
	    }
		
	    @Override
	    protected void onPreExecute() {
	    	// The footer shows a spinner and a disabled "Loading..." label until onPostExecute
	    	// resets it.
	    	loadmoreProgress.setVisibility(View.VISIBLE);
	    	loadMore.setEnabled(false);
	    	loadMore.setText("Loading...");

	    }
		@Override
		protected Void doInBackground(Void... params) {
			// newEntries stays null without network or on a connection error, which onPostExecute
			// treats as failure.
			newEntries = null;
			if (app.isNetworkAvailable()) {
	            if (main) {
	            	// The main feed checks followed streams for newer updates before fetching its
	            	// page.
	            	updateFollowedStreams();
	            }
	            Query q = api.entriesIndex(pageNum, displayLeagueIds, false, teamIds, main, displayGroupIds, communityIds, null);
	    		ArrayList<Entry> entryList;
	    		try {
	    			q.executeInThread();
	    		} catch (Query.ConnectionException e) {
	    			return null;
	    		}
	            entryList = JSONParser.parseEntryIndex(q.getResult());
	                
	            // Entries are stored first, then their membership and order in this feed's list
	            // are recorded.
	            sql.addEntries(entryList);
	            if (main) {
	            	sql.updateEntryList(entryList, 0, SQLManager.FEED_MAIN, append);
	            } else {
	            	// The list id is element 0 of the array matching feedType; a team feed with
	            	// teamIds {42} gives 42, and a type matching none of the four keeps 0.
	            	int listId = 0;
	            	if (feedType == SQLManager.FEED_COMMUNITY)
	            		listId = communityIds[0];
	            	if (feedType == SQLManager.FEED_DISPLAY_LEAGUE)
	            		listId = displayLeagueIds[0];
	            	if (feedType == SQLManager.FEED_TEAM)
	            		listId = teamIds[0];
	            	if (feedType == SQLManager.FEED_DISPLAY_GROUP)
	            		listId = displayGroupIds[0];
	            	sql.updateEntryList(entryList, listId, feedType, append);
	            }
	            newEntries = entryList;
			}
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void v) {
	    	// Rows are only rebuilt while this feed is what the user sees: the current fragment of
	    	// SBNMain, or any NewsfeedActivity host.
	    	if (app.isNetworkAvailable() && newEntries != null) {
                if (((getActivity() instanceof SBNMain) && sm.getCurrentFragment().equals("com.cynevo.android.NewsfeedFrag")) || (getActivity() instanceof NewsfeedActivity)) {
	                // The scroll position is taken before the data changes so it can be put back
	                // after the reload.
	                final int index = newsFeed.getFirstVisiblePosition();
	                View view = newsFeed.getChildAt(0);
	                final int top;
	                if (view == null) {
	                    top = 0;
	                } else {
	                    top = view.getTop();
	                }

                	footerButton.setVisibility(View.VISIBLE);
	                // On later pages an empty result hides the footer and returns, skipping every
	                // remaining step of this method; fewer than 10 entries hides it but still
	                // reloads, for example 7 on page 3, while exactly 10 keeps it.
	                if (pageNum > 1) {
	                	if (newEntries.size() == 0) {
	                		footerButton.setVisibility(View.GONE);
	                    	loadmoreProgress.setVisibility(View.GONE);
	                    	loadMoreShown = false;
	                    	return;
	                	} else if (newEntries.size() < 10) {
	                		footerButton.setVisibility(View.GONE);
	                    	loadmoreProgress.setVisibility(View.GONE);
	                    	loadMoreShown = false;
	                	}
	                }
	                
	                // The adapter gets the full cached list for this feed, not just newEntries, so
	                // appended pages show after earlier ones.
	                nAdapter.setEntries(sql.getEntries(feedId, feedType));
	                nAdapter.notifyDataSetChanged();
	                newsFeed.post(new Runnable() {

	                    @Override
	                    public void run() {
	                    	// A list at row 0 is left as is, so the newest rows stay in view after
	                    	// a refresh.
	                    	if (index != 0)
	                    		newsFeed.setSelectionFromTop(index, top);
	                    }
	                });		                
				
	                // The text stored here is what onRefreshComplete receives at the end of this
	                // method.
	                sharedPrefs.setLastUpdated("Last Updated: " + DateFormat.format("MM/d/yy hh:mm aa", new Date()));
                }
                if (getActivity() instanceof SBNMain) {
		            sm.updateFollowNum();
                }
                if (app.isNetworkAvailable()) {
	        		// A stream counts when its first update's id is above the cached most recent
	        		// update id; the second loop must use the same test, or idx would not match
	        		// the size of streamIds.
	        		int numStreams = 0;
	                for (Entry e : newEntries) {
	                	if (e.type.equals("stream") && e.numUpdates > 0) {
	                	int mostRecentId = e.updates.get(0).id;
	                	if (mostRecentId > sql.getMostRecentUpdateId(e.id))
	                		numStreams++;
	                	}
	                }
	                if (numStreams > 0) {
	            		int[] streamIds = new int[numStreams];
		            	int idx = 0;
		                for (Entry e : newEntries) {
		                	if (e.type.equals("stream") && e.numUpdates > 0) {
		                	int mostRecentId = e.updates.get(0).id;
		                	if (mostRecentId > sql.getMostRecentUpdateId(e.id)) {
		                		streamIds[idx] = e.id;
		                		idx++;
		                	}
		                	}
		                }
		                // Only streams with a newer update have their full content requested.
		                app.getFullContent(streamIds);
	                }
                }	                
            } else {
            	app.toastConnectionError();
            }
            // The footer label, its spinner and the pull-to-refresh state are reset only while
            // this feed is visible, including after a failed fetch.
            if (((getActivity() instanceof SBNMain) && sm.getCurrentFragment().equals("com.cynevo.android.NewsfeedFrag")) || (getActivity() instanceof NewsfeedActivity)) {
	            loadmoreProgress.setVisibility(View.GONE);
	        	loadMore.setText("Load More");
	            loadMore.setEnabled(true);
            	newsFeed.onRefreshComplete(sharedPrefs.getLastUpdated());
            }
	    }
	    
	    /**
	     * Asks the API for the latest update time of each followed stream; dates[i] is taken to
	     * match followedIds[i]. A stream newer than its first cached update is re-downloaded;
	     * otherwise one whose cached update is older than 30 days is unfollowed. Any exception
	     * ends the method with nothing downloaded.
	     */
	    private void updateFollowedStreams() {
	        int[] followedIds = sql.getFollowedEntryIds();
	        Log.d("DEBUG", "Updating followed stories: " + Util.join(", ", followedIds));
	        if (followedIds.length > 0) {
		        DateTime thirtyDaysAgo = DateTime.now().minusDays(30);

	            ArrayList<Integer> idsToDownload = new ArrayList<Integer>();
		        try {
			        Query q = api.streamsLastUpdates(followedIds, null);
		            String updateTimesJSON;
	
		            	updateTimesJSON = q.executeInThread();
		            	DateTime[] dates = JSONParser.parseLatestUpdateTimes(updateTimesJSON);
		            	for (int i = 0; i < followedIds.length; i++) {
		            		DateTime currDate = dates[i];
		            		// Each followed entry must be in the cache with at least one update,
		            		// since its first update's date is read directly.
		            		Entry e = sql.getEntry(followedIds[i], true);
		            		DateTime onHandDate = new DateTime(e.updates.get(0).publishedOn);
		            		if (currDate.isAfter(onHandDate)) {
		            			idsToDownload.add(followedIds[i]);
		            		} else if (onHandDate.isBefore(thirtyDaysAgo)) {
		            			sql.removeFollowed(followedIds[i]);
		            		}
		            	}
		        } catch(Exception e) {
		        	return;
		        }
	        	
        		if (idsToDownload.size() > 0) {
        			int[] ids = new int[idsToDownload.size()];
        			for (int i = 0; i < ids.length; i++) {
        				ids[i] = idsToDownload.get(i);
        			}
                	try {
	                	// Failures while downloading or storing the changed streams are ignored,
	                	// and the page fetch in doInBackground carries on.
	                	ArrayList<Entry> downloadedEntries = JSONParser.parseEntryIndex(api.recentUpdates(ids, null).executeInThread());
	                	sql.addEntries(downloadedEntries);
                	} catch (Exception e) {
                		
                	}
        		}
	        }
	    }

	}
}
