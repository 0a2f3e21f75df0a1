/*
 * Indeterminate progress spinner that draws its own twelve-spoke image and rotates it in discrete
 * steps, so the spokes seem to jump one position at a time instead of turning smoothly.
 * setDrawableColor repaints the image in a chosen RGB. The setVisibility override stops the
 * rotation when the view is hidden and restarts it when it is shown.
 */
package com.cynevo.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;

public class SBNSpinner extends ProgressBar {
	
	public RotateAnimation rotate;
	Context c;
	int r = 0, g = 0, b = 0;
	
	/**
	 * Rounds animation progress to the nearest multiple of 1/numSpokes. With 12 spokes, a progress
	 * of 0.1 gives round(1.2) = 1 step, which is 0.0833 of a turn or 30 degrees.
	 */
	private class SpinnerInterpolator implements Interpolator {
		float stepAmt;
		public SpinnerInterpolator(int numSpokes) {
			stepAmt = 1f / numSpokes;
		}

		@Override
		public float getInterpolation(float v) {
			int step =  Math.round(v / stepAmt);
			return stepAmt * step;
		}
	}

	public SBNSpinner(Context context) {
		super(context);
		init(context);
	}

	public SBNSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SBNSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context c) {
		this.c = c;
		setIndeterminate(true);
		rotate = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setInterpolator(new SpinnerInterpolator(12));
		// One full turn per second in 12 steps, so the image moves one spoke about every 83 ms.
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		// r, g and b still hold their initial 0 here, so the first image is black.
		setDrawableColor(r, g, b);
		setAnimation(rotate);
		rotate.start();
	}
	
	public void setDrawableColor(int r, int g, int b) {
		// The bitmap is 75 by 75, so 37.5 below is its center.
		Bitmap bm = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint();
		p.setStrokeWidth(3);
		p.setAntiAlias(true);
		
		for (int i = 0; i < 12; i++) {
			// Alpha rises by 21 per spoke, from 0 to 231, so spoke 0 is invisible and spoke 11 is
			// the most opaque, giving a fading tail.
			int alpha = (int)(21f * i);
			p.setARGB(alpha, r, g, b);
			// Each spoke is 30 degrees from the last and runs from radius 14 to radius 34 around
			// the center.
			double angle = Math.PI / 6d * i;
			float startX = (float)(14d * Math.cos(angle)) + 37.5f;
			float startY = (float)(14d * Math.sin(angle)) + 37.5f;
			float stopX = (float)(34d * Math.cos(angle)) + 37.5f;
			float stopY = (float)(34d * Math.sin(angle)) + 37.5f;
			
			c.drawLine(startX, startY, stopX, stopY, p);
		}
		
		Drawable d = new BitmapDrawable(bm);
		this.r = r;
		this.g = g;
		this.b = b;
		
		setIndeterminateDrawable(d);
	}
	
	@Override
	public void setVisibility(int visibility) {
		if (visibility == INVISIBLE || visibility == GONE) {
			// Spinner is going invisible; stop the animation
			clearAnimation();
		} else if (visibility == VISIBLE) {
			// Going visible; start the animation
			setAnimation(rotate);
			rotate.start();
		}
		super.setVisibility(visibility);
	}

}
