/*
 * Stand-in for the pinned-header list view of WillowTree's OAK library, which no registry serves.
 * Written from its callers in this app: it draws the header of the section at the top of the list
 * there, configured through the FilterAdapter's configurePinnedHeader, and pushes it up when the
 * next section's first row reaches it.
 */
package com.willowtreeapps.android.shared.lv;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {

	private View pinnedHeader;
	private FilterAdapter<?> sectioned;
	private boolean headerShown;
	private int headerTop;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		sectioned = (adapter instanceof FilterAdapter) ? (FilterAdapter<?>) adapter : null;
		super.setAdapter(adapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeader != null) {
			measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Configures the pinned header for the first visible row and works out where it is drawn. */
	private void placeHeader() {
		headerShown = false;
		if (pinnedHeader == null || sectioned == null || getChildCount() == 0) {
			return;
		}
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (position < 0 || position >= sectioned.getCount()) {
			return;
		}
		sectioned.configurePinnedHeader(pinnedHeader, position, 255);
		int height = pinnedHeader.getMeasuredHeight();
		headerTop = 0;
		if (position + 1 < sectioned.getCount() && sectioned.isSectionStart(position + 1)
				&& getChildCount() > 1) {
			headerTop = Math.min(0, getChildAt(1).getTop() - height);
		}
		pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), height);
		headerShown = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		placeHeader();
		super.dispatchDraw(canvas);
		if (headerShown) {
			canvas.save();
			canvas.translate(0, headerTop);
			pinnedHeader.draw(canvas);
			canvas.restore();
		}
	}
}
