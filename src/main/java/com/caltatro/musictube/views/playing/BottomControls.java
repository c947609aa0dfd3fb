/*
 * A horizontal strip of five transport buttons and a seek bar that turns presses and drags into
 * coded events for the listener it is given. Buttons send event group 1000 with a value per
 * button. The seek bar streams progress while the user drags it and sends a final value when the
 * drag ends.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.codec.DownloadListener;
import com.caltatro.musictube.R;
import com.caltatro.musictube.imageloader.ColorFilterTouchListener;

public final class BottomControls extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	DownloadListener listener;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch, so progress set from code,
	 * such as PlayerOverlay.updateProgress, sends no events.
	 */
	boolean seeking = false;

	public BottomControls(Context context, DownloadListener listener) {
		super(context);
		this.listener = listener;

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.landscape_control_1, this);

		ColorFilterTouchListener cfTouchListener = new ColorFilterTouchListener();
		final int[] btID = { R.id.play_back, R.id.play_forward, R.id.play_next, R.id.play_play, R.id.play_rewind };
		Button bt;
		for (int i = 0; i < btID.length; i++) {
			bt = (Button) this.findViewById(btID[i]);
			bt.setOnTouchListener(cfTouchListener);
			bt.setOnClickListener(this);
		}

		SeekBar sb = (SeekBar) this.findViewById(R.id.video_seekBar);
		// Progress is kept in thousandths of the track, the same 0 to 1000 scale
		// PlayerOverlay.updateProgress writes, so 250 means a quarter of the way through.
		sb.setMax(1000);
		sb.setOnSeekBarChangeListener(this);

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// Each button sends what=1000 with its own value and no data; an id not in the five-button
		// list sends nothing.
		if (id == R.id.play_back) {
			this.listener.onEvent(this, 1000, 1000, null);
		} else if (id == R.id.play_forward) {
			this.listener.onEvent(this, 1000, 1003, null);
		} else if (id == R.id.play_next) {
			this.listener.onEvent(this, 1000, 1004, null);
		} else if (id == R.id.play_play) {
			this.listener.onEvent(this, 1000, 1002, null);
		} else if (id == R.id.play_rewind) {
			this.listener.onEvent(this, 1000, 1001, null);
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// fromUser is not checked; the seeking flag alone decides whether a live value goes out as
		// event 1003.
		if (this.seeking)
			this.listener.onEvent(this, 1003, progress, null);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		this.seeking = false;
		int value = seekBar.getProgress();
		// The drop position goes out as event 1001, with the SeekBar itself as data.
		this.listener.onEvent(this, 1001, value, seekBar);
	}

}
