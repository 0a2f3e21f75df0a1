/*
 * A WebView subclass whose three constructors pass their arguments straight to WebView, so an XML
 * layout can inflate it with or without a style.
 */
package com.cynevo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that the entry layout inflates for an article's or update's body.
 */
public class CallbackWebView extends WebView {

	public CallbackWebView(Context context) {
		super(context);
	}

	public CallbackWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CallbackWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
