/*
 * Adds a pull-to-refresh header as the first row of a ListView. The touch handlers track the
 * finger from its down position, pad the header by half the pull, and move the state between
 * PULL_TO_REFRESH and RELEASE_TO_REFRESH. Lifting the finger in the release state, or tapping the
 * header, calls forceRefresh, which notifies the listener. The caller must then call
 * onRefreshComplete, because only that leaves REFRESHING, a state that ignores every pull and tap.
 */
package com.cynevo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.R;

/**
 * A list whose first row is a refresh header. Pulling the list down past the header and letting go
 * refreshes, and so does tapping the header. Between refreshes the header is scrolled out of sight.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * REFRESHING blocks both pulling and header taps; the other states only change the label and
	 * decide what a release does.
	 */
	private static final int TAP_TO_REFRESH = 0, PULL_TO_REFRESH = 1, RELEASE_TO_REFRESH = 2,
			REFRESHING = 3;

	private OnRefreshListener onRefreshListener;
	private View header;
	private TextView headerText;
	private TextView lastUpdatedText;
	private ImageView headerImage;
	private View headerProgress;
	private int state = TAP_TO_REFRESH;
	/**
	 * -1 means no down event has been seen for the current gesture, so moves are ignored until one
	 * arrives.
	 */
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		lastUpdatedText = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = header.findViewById(R.id.pull_to_refresh_progress);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state != REFRESHING) {
					forceRefresh();
				}
			}
		});
		// The header becomes position 0 of the list, which is why hiding it means setSelection(1).
		addHeaderView(header);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Shows the refreshing state and calls the listener. */
	public void forceRefresh() {
		showState(REFRESHING, R.string.pull_to_refresh_refreshing_label);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	/** Back to the tap state, with lastUpdated under the label and the header out of sight. */
	public void onRefreshComplete(String lastUpdated) {
		resetHeader();
		// A null lastUpdated keeps whatever text and visibility the label already had.
		if (lastUpdated != null) {
			lastUpdatedText.setText(lastUpdated);
			lastUpdatedText.setVisibility(View.VISIBLE);
		}
		// Posted, so it comes after the layout of data that changed with the refresh.
		post(new Runnable() {
			@Override
			public void run() {
				// The list scrolls only when the header is on screen, so a user who has scrolled
				// further down is not moved.
				if (getFirstVisiblePosition() == 0) {
					setSelection(1);
				}
			}
		});
	}

	private void resetHeader() {
		showState(TAP_TO_REFRESH, R.string.pull_to_refresh_tap_label);
	}

	/** The header at rest (TAP_TO_REFRESH) or REFRESHING, with its label. */
	private void showState(int newState, int label) {
		state = newState;
		// Zero padding drops whatever padding a pull left behind.
		header.setPadding(0, 0, 0, 0);
		headerProgress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
		headerImage.setVisibility(newState == REFRESHING ? View.GONE : View.VISIBLE);
		headerText.setText(label);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A touch that starts on a row (or the header) reaches onTouchEvent only once the list
		// takes it over, so the start of the pull is noted here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0 && getFirstVisiblePosition() == 0) {
					// The header follows the finger at half speed.
					int pulled = (int) (event.getY() - downY) / 2;
					header.setPadding(0, Math.max(0, pulled), 0, 0);
					// A release counts once the padding exceeds the header's own height while the
					// header's top is not above the list. For example, a 60 px header needs a pull
					// of more than 120 px.
					boolean farEnough = pulled > header.getMeasuredHeight() && header.getTop() >= 0;
					state = farEnough ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					headerText.setText(farEnough ? R.string.pull_to_refresh_release_label
							: R.string.pull_to_refresh_pull_label);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				// A release short of the threshold snaps the header back out of sight. A release
				// in TAP_TO_REFRESH, such as after an ordinary scroll, changes nothing.
				if (state == RELEASE_TO_REFRESH) {
					forceRefresh();
				} else if (state == PULL_TO_REFRESH) {
					resetHeader();
					setSelection(1);
				}
				break;
			}
		}
		// The event always goes on to ListView, so scrolling and clicks keep working during a
		// pull.
		return super.onTouchEvent(event);
	}
}
