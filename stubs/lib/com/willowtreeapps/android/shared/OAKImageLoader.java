/*
 * Stand-in for the image loader of WillowTree's OAK library, which no registry serves. Written from
 * its callers in this app: it downloads images over HTTP on a few threads, decodes them with
 * BitmapFactory, keeps them in memory and in the app's cache folder, shows a placeholder until the
 * image arrives and sets the image on the main thread.
 */
package com.willowtreeapps.android.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OAKImageLoader {

	private static ExecutorService pool;
	private static Handler mainThread;
	private static ImageCache cache;
	/** The url each view waits for, so a recycled view never shows an image it no longer wants. */
	private static final Map<ImageView, String> wanted = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private OAKImageLoader() {
	}

	public static void initialize(Context context, int threads) {
		pool = Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, "OAKImageLoader");
			t.setDaemon(true);
			return t;
		});
		mainThread = new Handler(Looper.getMainLooper());
		cache = new ImageCache(new File(context.getCacheDir(), "oak-images"));
	}

	public static void start(String url, ImageView view) {
		start(url, view, null, null);
	}

	/** Shows placeholder (when given) until the image arrives, then runs onShown (when given). */
	public static void start(final String url, final ImageView view, Drawable placeholder,
			final Runnable onShown) {
		wanted.put(view, url);
		Bitmap inMemory = cache.fromMemory(url);
		if (inMemory != null) {
			view.setImageBitmap(inMemory);
			if (onShown != null) onShown.run();
			return;
		}
		if (placeholder != null) view.setImageDrawable(placeholder);
		pool.execute(() -> {
			final Bitmap bm = cache.load(url);
			if (bm == null) return;
			mainThread.post(() -> {
				if (url.equals(wanted.get(view))) {
					view.setImageBitmap(bm);
					if (onShown != null) onShown.run();
				}
			});
		});
	}

	/** Downloads the images into the cache in the background without showing them. */
	public static void preCache(String[] urls) {
		for (final String url : urls) {
			pool.execute(() -> cache.load(url));
		}
	}

	public static ImageCache getImageCache() {
		return cache;
	}

	public static final class ImageCache {
		private final File dir;
		private final Map<String, Bitmap> memory = new HashMap<String, Bitmap>();

		ImageCache(File dir) {
			this.dir = dir;
			dir.mkdirs();
		}

		synchronized Bitmap fromMemory(String url) {
			return memory.get(url);
		}

		/** The cached image for url, from memory or the cache folder, or null. */
		public Bitmap getBitmap(String url) {
			Bitmap bm = fromMemory(url);
			File file = fileFor(url);
			if (bm == null && file.exists()) {
				try {
					bm = decode(url, Files.readAllBytes(file.toPath()));
				} catch (IOException e) {
					Log.d("OAKImageLoader", e.toString());
				}
			}
			return bm;
		}

		/** The cached image, or else the downloaded one, which is then cached; null on failure. */
		Bitmap load(String url) {
			Bitmap bm = getBitmap(url);
			if (bm != null) return bm;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				byte[] data;
				try (InputStream in = conn.getInputStream()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
					data = out.toByteArray();
				}
				bm = decode(url, data);
				if (bm != null) {
					try (FileOutputStream fo = new FileOutputStream(fileFor(url))) {
						fo.write(data);
					}
				}
			} catch (IOException e) {
				Log.d("OAKImageLoader", url + ": " + e);
			}
			return bm;
		}

		/** Keeps the first image decoded for url, so loads of one url that overlap all show the cached image. */
		private synchronized Bitmap decode(String url, byte[] data) {
			Bitmap bm = memory.get(url);
			if (bm == null) bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm != null) memory.put(url, bm);
			return bm;
		}

		private File fileFor(String url) {
			return new File(dir, Integer.toHexString(url.hashCode()) + "-" + url.length());
		}
	}
}
