/*
 * The top control strip. A background-play button calls MainActivity directly, and six other
 * buttons send event group 1000 to the listener with a value per button. updateStates redraws the
 * repeat, shuffle, lyric-loading and rotate states from AppContext. It runs at the end of the
 * constructor, after repeat, shuffle and lyric clicks, and when PlayerOverlay.refreshTopControls
 * posts it.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.codec.DownloadListener;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.imageloader.ColorFilterTouchListener;
import com.caltatro.musictube.views.LoadingView;

public final class TopControls extends LinearLayout implements View.OnClickListener {
	DownloadListener listener;

	public TopControls(Context context, DownloadListener listner) {
		super(context);
		this.listener = listner;

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.landscape_control_0, this);

		// This button skips the listener and the overlay's hide-timer reset.
		this.findViewById(R.id.button_tap_to_play_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().moveToBackground();
			}
        });

		ColorFilterTouchListener cfTouchListener = new ColorFilterTouchListener();
		final int[] btID = { R.id.play_top_back, R.id.play_top_repeat, R.id.play_top_rotate, R.id.play_top_shuffle,
				R.id.play_stop, R.id.show_lyric };

		for (int i = 0; i < btID.length; i++) {
			Button bt = (Button) this.findViewById(btID[i]);
			bt.setOnTouchListener(cfTouchListener);
			bt.setOnClickListener(this);
		}

		// Whether background play is offered is decided once, here; later changes are not
		// reflected.
		if (!MainActivity.getInstance().shouldAllowBackgroundPlay()) {
            this.findViewById(R.id.button_tap_to_play_bg).setVisibility(LinearLayout.INVISIBLE);
        } else {
        	this.findViewById(R.id.button_tap_to_play_bg).setVisibility(LinearLayout.VISIBLE);
        }

		updateStates();
	}

	public void updateStates() {
		Button bt = null;

		bt = (Button) this.findViewById(R.id.play_top_repeat);

		// repeatMode 1 and 2 each have their own drawable; any other value shows the off state.
		if (AppContext.getInstance().repeatMode == 1) {
			bt.setBackgroundResource(R.drawable.play_repeat_11);
		} else if (AppContext.getInstance().repeatMode == 2) {
			bt.setBackgroundResource(R.drawable.play_repeat_1);
		} else {
			bt.setBackgroundResource(R.drawable.play_repeat_0);
		}

		bt = (Button) this.findViewById(R.id.play_top_shuffle);
		if (AppContext.getInstance().shuffle) {
			bt.setBackgroundResource(R.drawable.play_shuffle_1);
		} else {
			bt.setBackgroundResource(R.drawable.play_shuffle_0);
		}

		bt = (Button) this.findViewById(R.id.show_lyric);

		// 2000 is the id of the loading indicator shown over the lyric button
		if (AppContext.getInstance().lyricState == 0) {
			FrameLayout lo = (FrameLayout) this.findViewById(R.id.show_lyric_frame);
			View v = this.findViewById(2000);

			if (v != null && lo != null) {
				lo.removeView(v);
			}
		} else if (AppContext.getInstance().lyricState == 1) {
			FrameLayout lo = (FrameLayout) this.findViewById(R.id.show_lyric_frame);
			LoadingView lv = new LoadingView(this.getContext());
			lv.setId(2000);
			if (this.findViewById(2000) == null)
				lo.addView(lv);
		} else {
			FrameLayout lo = (FrameLayout) this.findViewById(R.id.show_lyric_frame);
			View v = this.findViewById(2000);
			if (v != null && lo != null) {
				lo.removeView(v);
			}
		}

		bt = (Button) this.findViewById(R.id.play_top_rotate);
		// The rotate button shows play_rotate_dev_1 when autoPlay is off.
		if (!AppContext.getInstance().autoPlay) {
			bt.setBackgroundResource(R.drawable.play_rotate_dev_1);
		} else {
			bt.setBackgroundResource(R.drawable.play_rotate_dev_0);
		}

	}

	@Override
	public void onClick(View view) {

		int btId = view.getId();

		if (btId == R.id.play_top_back) {
			this.listener.onEvent(this, 1000, 1010, view);
		} else if (btId == R.id.play_stop) {
			this.listener.onEvent(this, 1000, 1016, view);
		} else if (btId == R.id.play_top_repeat) {
			this.listener.onEvent(this, 1000, 1014, view);
			this.updateStates();
		} else if (btId == R.id.play_top_rotate) {
			this.listener.onEvent(this, 1000, 1011, view);
		} else if (btId == R.id.play_top_shuffle) {
			this.listener.onEvent(this, 1000, 1013, view);
			this.updateStates();
		} else if (btId == R.id.show_lyric) {
			this.listener.onEvent(this, 1000, 1019, view);
			this.updateStates();
		}
	}

}
