/*
 * Builds SBNMain from the exact intent the splash started, so the main screen starts the way the
 * splash asked it to. The run waits for the stored entries, the laid-out rows and the idle refresh
 * header, and then for every visible row photo to be at full size. Only then does it print the
 * rows and draw the decor view into a bitmap. NATIVE graphics mode is what makes that bitmap hold
 * real pixels.
 */
package com.cynevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.model.Entry;
import com.cynevo.android.util.SQLManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as its host does, with the server stand-in running. Launches the
 * splash, lets it hand over to SBNMain, prints the main newsfeed's rows and writes a picture of
 * the screen to target/main-screen.png. Left out of the plain test run (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void run() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the splash to hand over", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		SBNMain main = Robolectric.buildActivity(SBNMain.class, next).setup().get();
		SQLManager sql = SQLManager.getInstance();
		ListView feed = (ListView) main.findViewById(R.id.newsfeed_list);
		// Needs more than 2 children, so that real entry rows are laid out beside the header. It
		// also needs the header back to its idle "Tap…" text, so the refresh is over.
		waitFor("the main newsfeed", () -> sql.getEntries(0, 0).size() > 0 && feed.getChildCount() > 2
				&& ((TextView) feed.findViewById(R.id.pull_to_refresh_text)).getText().toString().startsWith("Tap"));
		// the rows' photos are asked for at 100x100, in place of the smaller placeholder
		waitFor("the visible rows' photos", () -> {
			for (int i = 0; i < feed.getChildCount(); i++) {
				ImageView photo = (ImageView) feed.getChildAt(i).findViewById(R.id.newsfeed_item_image_preview);
				// A row passes if it has no photo view or a hidden one. Otherwise it must show a
				// bitmap 100 pixels wide, and a placeholder or a smaller image keeps the wait
				// going.
				if (photo != null && photo.getVisibility() == View.VISIBLE && !(photo.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 100)) return false;
			}
			return true;
		});

		System.out.println("Main newsfeed:");
		for (Entry e : sql.getEntries(0, 0)) {
			// Stream entries print their number of updates. Every other type prints its author.
			String kind = e.type.equals("stream") ? e.numUpdates + " updates" : "by " + e.authorName;
			System.out.println("  " + e.title + " | " + e.communityName + " | " + kind);
		}
		View screen = main.getWindow().getDecorView();
		// Uses the decor view's laid-out size, so the picture covers the whole window.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
