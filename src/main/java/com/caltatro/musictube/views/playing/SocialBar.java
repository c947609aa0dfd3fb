/*
 * A fixed-size panel of two share buttons, inflated from a layout. Each button sends event group
 * 1000 to the listener, with value 1121 or 1120.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.codec.DownloadListener;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.R;

public final class SocialBar extends LinearLayout {
	DownloadListener listener;

	public SocialBar(Context context, DownloadListener listener) {
		super(context);

		this.listener = listener;

		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.social_buttons, this);

		final int paddingTop = AppContext.dpToPx(12);
		int paddingLeft = AppContext.dpToPx(9);
		int totalWidth = AppContext.dpToPx(53);
		int verticalSpace = AppContext.dpToPx(7);

		int btHeight = AppContext.dpToPx(35);
		// The same formula QualityBar uses, for two buttons: 2*35 + 12 + 7 + 12 = 101dp.
		int totalHeight = 2 * btHeight + paddingTop + 1 * verticalSpace + paddingTop;

		this.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));
		this.setPadding(paddingLeft, paddingTop, 0, 0);
		this.setBackgroundResource(R.drawable.social_button_bg);

		this.findViewById(R.id.share_twitter_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The source passed is the anonymous click listener, not this bar.
				SocialBar.this.listener.onEvent(this, 1000, 1121, null);
			}
		});

		this.findViewById(R.id.share_facebook_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialBar.this.listener.onEvent(this, 1000, 1120, null);
			}
		});
	}
}
