/*
 * Image view that shows one ad: it stays hidden until setAd supplies an ad, then hands the image
 * URL to the image loader and sizes itself to the screen width and the ad's aspect ratio. Unless
 * the ad is marked unclickable, a tap opens its click URL in an external viewer. Drawing reports
 * each impression URL once across all instances, tracked in a static list, and records in shared
 * preferences that a full-screen ad was shown.
 */
package com.cynevo.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynevo.android.model.Ad;
import com.cynevo.android.util.SharedPrefsManager;
import com.willowtreeapps.android.shared.OAKImageLoader;

import java.util.ArrayList;

public class AdImageView extends ImageView {
   private Ad ad;
   /**
    * Process-wide and never pruned here, so an impression URL already reported by another view is
    * not reported again.
    */
   private static ArrayList<String> impressedUrls = new ArrayList<String>();

   private Context context;
   private boolean doneImpression = false;
   /**
    * Static, so every instance's init overwrites it with the same display width.
    */
   private static int screenWidth;

   public AdImageView(Context c) {
      super(c);
      init(c);
   }

   public AdImageView(Context c, AttributeSet attrs) {
      super(c, attrs);
      init(c);
   }

   public AdImageView(Context c, AttributeSet attrs, int defStyle) {
      super(c, attrs, defStyle);
      init(c);
   }

   private void init(Context c) {
      context = c;
      screenWidth = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getWidth();
      setVisibility(View.GONE);
   }

   public void setAd(Ad ad) {
      this.ad = ad;
      if (this.ad != null) {
         OAKImageLoader.start(ad.imgUrl, this);
         // An alt value of null throws here.
         if (!this.ad.alt.equals("unclickable")) {
            setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  Intent i = new Intent(Intent.ACTION_VIEW);
                  i.setData(Uri.parse(AdImageView.this.ad.clickUrl));
                  context.startActivity(i);
               }
            });
         }
         // Height is width divided by ratio and truncated, so a width of 720 and a ratio of 6.0
         // give a height of 120.
         setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
               (int) (screenWidth / ad.ratio)));
         setVisibility(View.VISIBLE);
      }
   }

   public Ad getAd() {
      return ad;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (ad != null) {
         // doneImpression stops repeats within this view, while impressedUrls stops them across
         // views that show the same URL.
         if (!doneImpression && !impressedUrls.contains(ad.impressionUrl)) {
            doneImpression = true;
            impressedUrls.add(ad.impressionUrl);
            ad.doImpression();
         }

         // Runs on every draw of a full-screen ad, not only the first.
         if (ad.isFullScreen) {
            SharedPrefsManager.getInstance().setBigAdShown(true);
         }
      }
   }

}
