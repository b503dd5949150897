// Stand-in for the outside library com.daoshun.lib, which no registry here serves.
// Written from the app's callers: only the members they use.
package com.daoshun.lib.listview;

import android.view.View;

/** A view the user can pull to refresh (its only implementation is PullToRefreshListView). */
public interface PullToRefreshBase<T extends View> {

	/** Which pulls start a refresh. */
	enum Mode {
		/** Pulling down at the top only. */
		PULL_FROM_START,
		/** Pulling down at the top and pulling up at the bottom. */
		BOTH
	}

	interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	void setMode(Mode mode);

	void setOnRefreshListener(OnRefreshListener2<T> listener);

	/** Shows the refresh indicator and calls onPullDownToRefresh. */
	void setRefreshing();

	/** Ends the refresh started by a pull or by setRefreshing(). */
	void onRefreshComplete();
}
