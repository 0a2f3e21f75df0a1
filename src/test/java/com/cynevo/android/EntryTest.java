/*
 * Drives EntryActivity and UpdateViewer with Robolectric after openMainFeed has loaded the feed,
 * and checks what an article, its header ad and a live-update stream show and start. Each test
 * opens an entry by putting its id in the "entryId" extra. It then uses waitFor for work that ends
 * later, such as photos, ads and extra updates, before it asserts. Activities started by buttons
 * are never launched. Their intents are taken from the shadow's queue of started activities and
 * checked as plain data, so share, browser and comment actions are tested without leaving the
 * screen under test.
 */
package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.widget.AdImageView;
import com.willowtreeapps.android.shared.OAKImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EntryTest extends AppTest {

	/**
	 * Runs before every test, so the entry ids opened below are looked up only after the main feed
	 * has loaded.
	 */
	@Before
	public void loadFeed() {
		openMainFeed();
	}

	private static EntryActivity openEntry(int id) {
		// setup() runs create, start and resume before the activity is returned. Nothing here
		// waits for the entry's later loads, so callers must use waitFor for those.
		return Robolectric.buildActivity(EntryActivity.class, new Intent().putExtra("entryId", id)).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void articleShowsTitleBodyAndPhotoAndShares() {
		// All article checks run on the activity that recreated returns, not on the first instance
		// the controller built.
		EntryActivity a = recreated(Robolectric.buildActivity(EntryActivity.class, new Intent().putExtra("entryId", 1004)).setup(),
				R.id.action_bar_container, R.id.content_container);
		assertEquals("Five things we learned from the Gulls' win", text(a.getWindow().getDecorView(), R.id.entry_title));
		assertEquals("By Chris Vale", text(a.getWindow().getDecorView(), R.id.entry_author));
		// The body is HTML in a WebView, so the test reads the payload of the last
		// loadDataWithBaseURL call from the shadow and searches it, rather than reading any text
		// view.
		String page = shadowOf((WebView) a.findViewById(R.id.entry_body)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<p>Five things we learned from the Gulls' win.</p>"));
		ImageView photo = (ImageView) a.findViewById(R.id.entry_main_image);
		// The photo URL depends on the ImageView's width and height. It is rebuilt from the same
		// size so that it names the same cache key the activity asked for.
		String url = SBNApi.getInstance().entryPhotoUrl(1004, photo.getWidth(), photo.getHeight());
		// Uses identity (==), not equality: the shown bitmap must be the very object in the image
		// cache, not a second decode of the same URL.
		waitFor("the photo", () -> OAKImageLoader.getImageCache().getBitmap(url) != null
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap() == OAKImageLoader.getImageCache().getBitmap(url));

		a.findViewById(R.id.actionbar_entry_share).performClick();
		// The share button starts a chooser. The ACTION_SEND intent is wrapped inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://gullsgazette.example/1004", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The entry's header ad, once shown with its image. */
	private static AdImageView headerAd(EntryActivity a) {
		AdImageView ad = (AdImageView) a.findViewById(R.id.entry_ad_banner);
		// Waits in two stages because the ad record comes before its image. Visibility is asserted
		// between the stages, so an ad that arrives but is left hidden fails here.
		waitFor("the ad", () -> ad.getAd() != null);
		assertEquals(View.VISIBLE, ad.getVisibility());
		waitFor("the ad image", () -> ad.getDrawable() instanceof BitmapDrawable);
		return ad;
	}

	@Test
	public void headerAdIsShownReportedOnceEachAndOpensTheBrowser() {
		// The impression counter for this ad unit is read first, and every later check is relative
		// to it, because earlier loads may already have reported impressions.
		int before = server.impressions("31482");
		EntryActivity a = openEntry(1005);
		AdImageView ad = headerAd(a);
		// Drawing into an offscreen 320x50 bitmap makes the view render without a screen. Each
		// draw is a chance for it to report an impression.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888));
		ad.draw(canvas);
		ad.draw(canvas);
		// Two draws of one view must lead to exactly one more impression.
		waitFor("the impression", () -> server.impressions("31482") == before + 1);
		ad.draw(canvas);
		// A second entry brings a new ad view, which reports its own impression, so the total
		// should reach before + 2.
		AdImageView second = headerAd(openEntry(1004));
		second.draw(canvas);
		second.draw(canvas);
		waitFor("the second article's impression", () -> server.impressions("31482") >= before + 2);
		// waitFor accepts "at least" so it does not hang, and this exact check then fails if
		// either view reported more than once, including after the third draw of the first view.
		assertEquals(before + 2, server.impressions("31482"));

		// The click is read from the first activity's queue, because the ad view belongs to that
		// activity.
		ad.performClick();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://adserver.example/click?auid=31482", browser.getDataString());
	}

	@Test
	public void streamListsUpdatesLoadsMoreAndShowsListAds() {
		EntryActivity a = openEntry(1001);
		ListView updates = (ListView) a.findViewById(R.id.entry_update_list);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) updates.getAdapter();
		// The ListView wraps its adapter in a HeaderViewListAdapter because of the load-more
		// footer. Counts come from the wrapped adapter so the footer is not counted: 10 updates at
		// first, plus 1 footer.
		assertEquals(10, adapter.getWrappedAdapter().getCount());
		assertEquals(1, updates.getFooterViewsCount());
		// getView with a null convertView builds a new row, so it shows what the adapter binds and
		// not what a recycled view holds.
		View first = adapter.getWrappedAdapter().getView(0, null, updates);
		assertEquals("Update 12: Touchdown Gulls, game tied at 17", text(first, R.id.update_item_title));
		assertEquals("12", text(first, R.id.update_item_num));

		// A one-element array lets the anonymous observer set a flag the test can read. A local
		// boolean could not be assigned from inside it.
		boolean[] told = { false };
		adapter.getWrappedAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0] = true;
			}
		});
		a.findViewById(R.id.footer_button).performClick();
		// The footer is removed once the rest has loaded, so its count dropping to 0 is the sign
		// the fetch is done. The stream then holds 12 updates.
		waitFor("more updates", () -> updates.getFooterViewsCount() == 0);
		// The adapter must notify its observers when updates are added, or the ListView would not
		// redraw.
		assertTrue(told[0]);
		assertEquals(12, ((HeaderViewListAdapter) updates.getAdapter()).getWrappedAdapter().getCount());
		// Rebuilds all 12 rows and passes as soon as any row has a visible ad view that holds an
		// ad. Which row carries the ad is not fixed by this test.
		waitFor("a list ad", () -> {
			for (int i = 0; i < 12; i++) {
				View row = ((HeaderViewListAdapter) updates.getAdapter()).getWrappedAdapter().getView(i, null, updates);
				AdImageView ad = (AdImageView) row.findViewById(R.id.entry_update_ad);
				if (ad.getVisibility() == View.VISIBLE && ad.getAd() != null) return true;
			}
			return false;
		});
	}

	@Test
	public void streamsOfNoneOrOneUpdateKeepTheArticleLayout() {
		SQLManager sql = SQLManager.getInstance();
		// Stores entry 1 as a stream with no updates at all, which needs no server data.
		sql.addEntries(JSONParser.parseEntryIndex("{\"entries\":[" + ParsingRulesTest.entry(1, "stream", "") + "]}"));
		EntryActivity empty = openEntry(1);
		assertEquals("0 comments", text(empty.getWindow().getDecorView(), R.id.entry_update_comments));

		// Entry 1003 is opened first. Only afterwards is it stored again as a stream that claims 2
		// updates but lists one. pause().resume() makes the running activity read it again.
		ActivityController<EntryActivity> one = Robolectric.buildActivity(EntryActivity.class,
				new Intent().putExtra("entryId", 1003)).setup();
		sql.addEntries(JSONParser.parseEntryIndex("{\"entries\":[" + ParsingRulesTest.entry(1003, "stream",
				",\"number_of_updates\":2,\"updates\":[" + StorageRulesTest.update(5202, "b") + "]") + "]}"));
		one.pause().resume();
		assertEquals("Rams injury report", text(one.get().getWindow().getDecorView(), R.id.entry_title));
	}

	@Test
	public void updateViewerStepsThroughUpdatesAndFetchesMoreAtTheEnd() {
		EntryActivity stream = openEntry(1001);
		ListView updates = (ListView) stream.findViewById(R.id.entry_update_list);
		// Row 8 of the 10 loaded rows is opened, and the viewer shows "4 of 12". Rows count down
		// from the newest: row 0 is update 12, so row 8 is 12 − 8 = 4.
		View row = ((HeaderViewListAdapter) updates.getAdapter()).getWrappedAdapter().getView(8, null, updates);
		row.findViewById(R.id.stream_readmore).performClick();
		Intent intent = shadowOf(stream).getNextStartedActivity();
		UpdateViewer viewer = recreated(Robolectric.buildActivity(UpdateViewer.class, intent).setup(),
				R.id.action_bar_container, R.id.content_container);
		assertEquals("4 of 12", text(viewer.getWindow().getDecorView(), R.id.top_update_num));

		// next goes to the older update, here from 4 to 3.
		viewer.findViewById(R.id.next_button).performClick();
		assertEquals("Update 3: Field goal puts the Gulls up 3-0", text(viewer.getWindow().getDecorView(), R.id.entry_title));
		assertEquals("3 of 12", text(viewer.getWindow().getDecorView(), R.id.top_update_num));
		viewer.findViewById(R.id.actionbar_entry_share).performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://gullsgazette.example/updates/5003", share.getStringExtra(Intent.EXTRA_TEXT));
		viewer.findViewById(R.id.actionbar_entry_comments).performClick();
		// The comments button passes the update's id (5003), not the stream's entry id.
		assertEquals(5003, shadowOf(viewer).getNextStartedActivity().getIntExtra("updateId", 0));

		// The stream holds updates 12 down to 3, which is 10 rows. Stepping to 2 goes past them,
		// so the viewer has to fetch, and the wait covers that request.
		viewer.findViewById(R.id.next_button).performClick();
		waitFor("the fetched update", () -> text(viewer.getWindow().getDecorView(), R.id.top_update_num).equals("2 of 12"));
		assertEquals("Update 2: Gulls open with a long drive", text(viewer.getWindow().getDecorView(), R.id.entry_title));
		String page = shadowOf((WebView) viewer.findViewById(R.id.entry_body)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Gulls open with a long drive. The crowd"));

		// prev goes back to update 3 without any wait, from data the viewer already has.
		viewer.findViewById(R.id.prev_button).performClick();
		assertEquals("Update 3: Field goal puts the Gulls up 3-0", text(viewer.getWindow().getDecorView(), R.id.entry_title));
		assertEquals("3 of 12", text(viewer.getWindow().getDecorView(), R.id.top_update_num));
	}
}
