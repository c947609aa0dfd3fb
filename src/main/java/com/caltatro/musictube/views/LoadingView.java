/*
 * A FrameLayout that fills its parent with the busy_progress layout inflated into itself, so
 * adding it covers the container.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.caltatro.musictube.R;

public final class LoadingView extends FrameLayout {
	
	public LoadingView(final Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.busy_progress, this);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
}
