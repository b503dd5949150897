// Stand-in for the outside library com.daoshun.lib, which no registry here serves.
// Written from the app's callers: only the members they use.
package com.daoshun.lib.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A plain ListView with one header row (the refresh indicator, so item
 * positions start at 1). Pulling down at the top (and, in Mode.BOTH, up at the
 * bottom) by more than 60dp calls the OnRefreshListener2 once, until
 * onRefreshComplete().
 */
public class PullToRefreshListView extends ListView implements
		PullToRefreshBase<ListView> {

	private static final float PULL_DP = 60f;

	private final ProgressBar indicator;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<ListView> listener;
	private boolean refreshing;
	private float downY;
	private boolean downAtStart;
	private boolean downAtEnd;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FrameLayout header = new FrameLayout(context);
		indicator = new ProgressBar(context);
		indicator.setVisibility(GONE);
		header.addView(indicator, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.CENTER));
		addHeaderView(header, null, false);
	}

	@Override
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener2<ListView> listener) {
		this.listener = listener;
	}

	@Override
	public void setRefreshing() {
		startRefresh(true);
	}

	@Override
	public void onRefreshComplete() {
		refreshing = false;
		indicator.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			downAtStart = isAtStart();
			downAtEnd = isAtEnd();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing) {
			float pull = PULL_DP * getResources().getDisplayMetrics().density;
			float dy = ev.getY() - downY;
			if (dy > pull && downAtStart) {
				startRefresh(true);
			} else if (-dy > pull && downAtEnd && mode == Mode.BOTH) {
				startRefresh(false);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startRefresh(boolean fromStart) {
		refreshing = true;
		indicator.setVisibility(VISIBLE);
		if (listener != null) {
			if (fromStart) {
				listener.onPullDownToRefresh(this);
			} else {
				listener.onPullUpToRefresh(this);
			}
		}
	}

	private boolean isAtStart() {
		// the header row is 0 high while idle, so after a scroll back up the list may start at the row below it
		return getChildCount() == 0 || getFirstVisiblePosition() <= getHeaderViewsCount()
				&& getChildAt(0).getTop() >= getListPaddingTop();
	}

	private boolean isAtEnd() {
		return getChildCount() == 0
				|| getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight()
						- getListPaddingBottom();
	}
}
