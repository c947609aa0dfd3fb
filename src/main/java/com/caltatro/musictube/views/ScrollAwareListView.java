/*
 * A ListView without dividers that calls its EdgeListener when a scroll comes to rest with the
 * adapter's last row visible.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class ScrollAwareListView extends ListView {
	
	public interface EdgeListener {
		void onBottomReached();
	}
	
	EdgeListener bottomListener;
	
	public ScrollAwareListView(Context context, EdgeListener listener) {
		super(context);
		this.bottomListener = listener;
		setDividerHeight(0);
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public final void onScrollStateChanged(AbsListView view, int scrollState) {
				// Checks only when scrolling stops, and needs an adapter set by then; with 20 rows
				// it fires when the last visible position is 19, and a null listener is skipped.
				if (scrollState == SCROLL_STATE_IDLE){
					if (getLastVisiblePosition() == getAdapter().getCount() - 1) {
						if (ScrollAwareListView.this.bottomListener != null) {
							ScrollAwareListView.this.bottomListener.onBottomReached();
						}
					}
				}
			}
			@Override
			public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	
	@Override
	public final ListAdapter getAdapter() {
		return super.getAdapter();
	}
	
}
