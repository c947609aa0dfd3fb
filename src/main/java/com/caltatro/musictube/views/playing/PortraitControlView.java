/*
 * Portrait playback controls inflated from portrait_control_1: a play button, a seek bar, elapsed
 * and duration texts, and a button that moves the app to the background. A touch on the view shows
 * or hides the controls, and shown controls hide themselves 3000 ms later through hideControlsTask
 * posted on the handler. User actions reach the DownloadListener as events: 1000 with param 1002
 * for the play button, 1003 for each progress change and 1001 when a seek drag ends. Seek values
 * use a 0 to 1000 scale, matching updateProgress.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.imageloader.ColorFilterTouchListener;

import app.codec.DownloadListener;
import app.codec.Logger;

public final class PortraitControlView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Bound to the Looper of the thread that constructs the view, so hideControlsTask runs on that
	 * thread.
	 */
	Handler handler = new Handler();

	Runnable hideControlsTask = new Runnable() {
		public void run() {
			bottomView.setVisibility(INVISIBLE);
			buttonFrame.setVisibility(INVISIBLE);
			findViewById(R.id.button_tap_to_play_bg).setVisibility(INVISIBLE);
		}
	};

	private void scheduleHide() {
		// Removing first keeps at most one pending hide, so each call restarts the 3000 ms delay.
		handler.removeCallbacks(hideControlsTask);
		handler.postDelayed(hideControlsTask, 3000);
	}

	View bottomView;
	View buttonFrame;
	View playButton;

	/**
	 * Only ACTION_DOWN toggles the controls. Returning true consumes the whole gesture.
	 */
	public final boolean onTouch(View view, MotionEvent motionevent) {
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
			// isShown is also false when an ancestor is hidden, and in that case the controls are
			// shown.
			if (bottomView.isShown()) {
				handler.removeCallbacks(hideControlsTask);
				bottomView.setVisibility(INVISIBLE);
				buttonFrame.setVisibility(INVISIBLE);
				findViewById(R.id.button_tap_to_play_bg).setVisibility(INVISIBLE);
			} else {
				bottomView.setVisibility(VISIBLE);
				buttonFrame.setVisibility(VISIBLE);
				// The background button is shown only while background play is allowed, and it is
				// hidden again otherwise.
				if (MainActivity.getInstance().shouldAllowBackgroundPlay())
					findViewById(R.id.button_tap_to_play_bg).setVisibility(VISIBLE);
				else
					findViewById(R.id.button_tap_to_play_bg).setVisibility(INVISIBLE);
				scheduleHide();
			}
		}
		return true;
	}

	DownloadListener listener;

	public PortraitControlView(Context context, DownloadListener listener) {
		super(context);
		this.listener = listener;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.portrait_control_1, this);
		bottomView = findViewById(R.id.portrait_bottom);
		buttonFrame = findViewById(R.id.portrait_button_frame);
		Button button = (Button) findViewById(R.id.portrait_button_play);
		button.setOnTouchListener(new ColorFilterTouchListener());
		button.setOnClickListener(this);
		playButton = button;

		findViewById(R.id.button_tap_to_play_bg).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.getInstance().moveToBackground();
			}
		});

		if (!MainActivity.getInstance().shouldAllowBackgroundPlay())
			findViewById(R.id.button_tap_to_play_bg).setVisibility(INVISIBLE);

		SeekBar seekBar = (SeekBar) findViewById(R.id.portrait_seekBar);
		// A 0 to 1000 scale, so progress is a fraction of the track in thousandths.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(this);

		setOnTouchListener(this);
		scheduleHide();
	}

	public final void setPlayState(boolean playing) {
		if (playing) {
			playButton.setBackgroundResource(R.drawable.play_pause_portrait);
		} else {
			playButton.setBackgroundResource(R.drawable.play_play_portrait);
		}
	}

	public final void updateProgress(int elapsed, int total) {
		// For example, elapsed 30 and total 120 give 0.25 and progress 250. A total of 0 gives 0
		// instead of dividing by zero.
		float v = total > 0 ? ((float) elapsed) / total : 0;

		SeekBar seekBar = (SeekBar) findViewById(R.id.portrait_seekBar);
		if (seekBar != null) {
			seekBar.setMax(1000);
			seekBar.setProgress((int) (v * 1000));

			TextView tv = (TextView) findViewById(R.id.portrait_text_elapsed);
			tv.setText(Logger.mksec2(elapsed));
			tv = (TextView) findViewById(R.id.portrait_text_duration);
			tv.setText(Logger.mksec2(total));
		}
	}

	public final void onClick(View v) {
		Logger.log("------------onClick0");
		if (v.getId() == R.id.portrait_button_play) {
			Logger.log("------------onClick1");
			try {
				// Any failure in the listener is swallowed, so a click never crashes the view.
				listener.onEvent(this, 1000, 1002, null);
			} catch (Throwable ignored) {
			}
		}
	}

	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// SeekBar calls this for programmatic changes as well, so each updateProgress call also
		// sends event 1003 (fromUser false).
		listener.onEvent(this, 1003, progress, null);
	}

	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	public final void onStopTrackingTouch(SeekBar seekbar) {
		int time = seekbar.getProgress();
		// The sender is the seek bar itself, and the value is on the 0 to 1000 scale.
		listener.onEvent(this, 1001, time, seekbar);
	}

	public final void setElapsedText(int songSecs) {
		TextView tv = (TextView) findViewById(R.id.portrait_text_elapsed);
		tv.setText(Logger.mksec2(songSecs));
	}
}
