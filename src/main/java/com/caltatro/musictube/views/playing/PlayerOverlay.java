/*
 * A full-screen touch layer over the player that hosts the top and bottom control strips and the
 * quality and social bars. A tap toggles them, and a 3 second hide timer hides them again. A
 * vertical drag changes screen brightness on the left half of the screen and music volume on the
 * right. Events from the bottom and top strips pass through onEvent, which resets the hide timer
 * before forwarding them to the outer listener. The quality and social bars talk to the outer
 * listener directly. The touch listener and adjustBrightnessOrVolume share the touch anchor
 * (touchX, touchY) and the dragged flag.
 */
package com.caltatro.musictube.views.playing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.codec.DownloadListener;
import app.codec.Logger;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public final class PlayerOverlay extends RelativeLayout implements DownloadListener {
	LinearLayout topLayout;
	LinearLayout bottomLayout;
	LinearLayout qualityLayout = null;
	LinearLayout socialLayout = null;
	QualityBar qualityBar = null;
	SocialBar socialBar = null;
	boolean controlsVisible = false;
	TopControls topControls;
	BottomControls bottomControls;
	DownloadListener listener;
	/**
	 * An anchor of 0 means no gesture is in progress; adjustBrightnessOrVolume does nothing while
	 * touchX is 0.
	 */
	float touchX = 0;
	float touchY = 0;
	/**
	 * Set once a move leaves the 10dp tolerance, so lifting the finger after a drag does not also
	 * toggle the controls.
	 */
	boolean dragged = false;
	int systemUiFlags;
	int fullscreenFlags;
	Handler handler = new Handler();
	/**
	 * Posted by scheduleHide; it runs on the handler's thread and hides the controls when the
	 * delay ends.
	 */
	Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			PlayerOverlay.this.hideControls();
		}
	};

	public PlayerOverlay(Context context, DownloadListener listener) {
		super(context);

		String service = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(service);
		li.inflate(R.layout.landscape_overlay, this);

		final LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_play_controls);
		final LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_play_controls);
		final LinearLayout qualityLayout = (LinearLayout) findViewById(R.id.quality_control);

		// Both strips get this overlay as their listener, so their clicks keep the controls
		// visible through onEvent.
		bottomControls = new BottomControls(getContext(), this);
		bottomLayout.addView(bottomControls);
		ViewGroup.LayoutParams params = bottomControls.getLayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
		bottomControls.setLayoutParams(params);

		topControls = new TopControls(getContext(), this);
		topLayout.addView(topControls);

		// These two bars get the outer listener, so their clicks do not reset the hide timer.
		qualityBar = new QualityBar(getContext(), listener);
		qualityLayout.addView(qualityBar);

		socialBar = new SocialBar(getContext(), listener);
		socialLayout = (LinearLayout) findViewById(R.id.social_sharing);
		socialLayout.addView(socialBar);

		this.topLayout = topLayout;
		this.bottomLayout = bottomLayout;
		this.qualityLayout = qualityLayout;

		this.systemUiFlags = 0;
		this.fullscreenFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

		this.systemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		this.fullscreenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		this.systemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		this.fullscreenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

		AppContext ctx = AppContext.getInstance();

		// This must be set before hideControls below, which sends event 1430 with value 0 to it.
		this.listener = listener;
		Track t = ctx.getCurrentSong();
		TextView title = (TextView) findViewById(R.id.text_song_title);
		if (t != null && t.trackName != null) {
			title.setText(t.trackName);
		}

		this.setFitsSystemWindows(true);

		// The overlay starts with the controls hidden.
		this.hideControls();

		final PlayerOverlay self = this;
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = event.getX();
					touchY = event.getY();
					dragged = false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Clearing the anchor stops any further adjustment until the next gesture; the
					// brightness or volume message is hidden on every lift.
					touchX = 0;
					touchY = 0;
					self.findViewById(R.id.player_error_message).setVisibility(INVISIBLE);
					if (!dragged) {
						if (!controlsVisible) {
							showControls();
						} else {
							hideControls();
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// A move that arrives with no anchor, as after a lift, takes its own point as
					// the anchor.
					if (touchX == 0) {
						touchX = event.getX();
						touchY = event.getY();
					}
					if (!dragged) {
						int tolerance = AppContext.dpToPx(10);
						if (Logger.absFloat(event.getX() - touchX) > tolerance || Logger.absFloat(event.getY() - touchY) > tolerance) {
							dragged = true;
						}
					}
					adjustBrightnessOrVolume(event.getX(), event.getY());
					// Each move pushes the hide deadline 3 seconds past the latest movement.
					scheduleHide(3000);
				} else {
					// Other actions, such as a cancel, are left unhandled.
					return false;
				}

				return true;
			}
		});
	}

	/**
	 * Acts only while horizontal drift from the anchor is under 20dp; t is the vertical distance
	 * in steps of 3dp, and dragging down gives a positive t, which lowers the value.
	 */
	public void adjustBrightnessOrVolume(float x, float y) {
		if (touchX == 0) {
			return;
		}
		float dx = (x - touchX);
		float dy = (y - touchY);
		TextView msgTv = (TextView) findViewById(R.id.player_error_message);

		if (Logger.absFloat(dx) < AppContext.dpToPx(20)) {
			float t = (float) (dy) / AppContext.dpToPx(3);
			if (t != 0) {
				String textMsg = null;
				if (x < (MainActivity.getInstance().screenWidth / 2)) {
					WindowManager.LayoutParams lp = MainActivity.getInstance().getWindow().getAttributes();
					// A negative window brightness means the window follows the system setting, so
					// the 0 to 255 system value is read and scaled to 0 to 1 first; a system value
					// of 128 gives about 0.50.
					if (lp.screenBrightness < 0) {
						float cp = 0;
						try {
							cp = Settings.System.getInt(MainActivity.getInstance().getContentResolver(),
									Settings.System.SCREEN_BRIGHTNESS);
							cp = cp / 255;
							lp.screenBrightness = cp;
						} catch (Settings.SettingNotFoundException e) {
							e.printStackTrace();
						}
					}
					Logger.log("BRIGHTNESS=" + lp.screenBrightness + " t=" + t + " VALUE="
							+ (lp.screenBrightness - t / 100.0f));
					// Each step is one hundredth of brightness: from 0.50, a 30dp drag down gives
					// t=10 and 0.40, shown as 40 %. The result is clamped to 0.01 to 1.
					float nv = lp.screenBrightness - t / 100.0f;
					if (nv > 1) {
						nv = 1;
					}
					if (nv < 0.01) {
						nv = 0.01f;
					}
					lp.screenBrightness = nv;
					MainActivity.getInstance().getWindow().setAttributes(lp);

					int brightValue = (int) (lp.screenBrightness * 100);

					textMsg = "Brightness: " + brightValue + " %";

					// Moving the anchor to the current point makes the next move apply only the
					// new distance.
					touchX = x;
					touchY = y;
				} else {
					AudioManager am = (AudioManager) MainActivity.getInstance().getSystemService(
							Context.AUDIO_SERVICE);
					int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int curr = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					int maxLogicalSetting = 30;
					// Devices with fewer than 30 volume levels use 5dp steps, so each level takes
					// a longer drag.
					if (max < maxLogicalSetting) {
						t = (float) (dy) / AppContext.dpToPx(5);
					}

					// Under one whole step, the anchor stays put so small moves add up. (int)
					// truncates the result: curr 7 and t -2.6 give 9.
					if (t >= 1 || t <= -1) {

						int nv = (int) (curr - t);
						if (nv < 0) {
							nv = 0;
						}
						if (nv > max) {
							nv = max;
						}
						am.setStreamVolume(AudioManager.STREAM_MUSIC, nv, 0);
						curr = nv;

						touchX = x;
						touchY = y;
					}

					// Integer percent, so 9 of 15 shows 60 %.
					textMsg = "Volume: " + (curr * 100 / max) + " %";
				}
				msgTv.setText(textMsg);
				msgTv.setVisibility(VISIBLE);
			}
		}

	}

	void showControls() {
		this.controlsVisible = true;
		this.bottomLayout.setVisibility(LinearLayout.VISIBLE);
		this.topLayout.setVisibility(LinearLayout.VISIBLE);
		this.qualityLayout.setVisibility(LinearLayout.VISIBLE);
		this.socialLayout.setVisibility(LinearLayout.VISIBLE);

		// Re-add the overlay root so it is drawn above the other children
		RelativeLayout overlayRoot = (RelativeLayout) findViewById(R.id.landscape_overlay);
		this.removeView(overlayRoot);
		this.addView(overlayRoot);

		// Controls shown by a tap hide again after 3 seconds unless another event or move resets
		// the timer.
		scheduleHide(3000);
		if (this.listener != null) {
			this.listener.onEvent(this, 1430, 1, null);
		}
	}

	void hideControls() {
		this.controlsVisible = false;
		this.bottomLayout.setVisibility(LinearLayout.INVISIBLE);
		this.topLayout.setVisibility(LinearLayout.INVISIBLE);
		this.qualityLayout.setVisibility(LinearLayout.INVISIBLE);
		this.socialLayout.setVisibility(LinearLayout.INVISIBLE);

		if (this.listener != null) {
			this.listener.onEvent(this, 1430, 0, null);
		}
	}

	static void doNothing() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PlayerOverlay.doNothing();
						timer.cancel();
					}
				});
			}
		}, 0);
	}

	/**
	 * Removing the pending hide first means only the most recent deadline takes effect.
	 */
	private void scheduleHide(int delay) {
		this.handler.removeCallbacks(this.hideRunnable);
		this.handler.postDelayed(this.hideRunnable, delay);
	}

	/**
	 * Drops the pending hide and the references this overlay holds.
	 */
	public void release() {
		if (this.handler != null) {
			this.handler.removeCallbacks(this.hideRunnable);
		}
		this.hideRunnable = null;
		this.handler = null;
		this.listener = null;
	}

	void updatePlayButton(boolean playing) {
        Button bt = (Button) findViewById(R.id.play_play);

        if (playing) {
        	bt.setBackgroundResource(R.drawable.play_pause);
        } else {
        	bt.setBackgroundResource(R.drawable.play_play);
        }

        Track t = AppContext.getInstance().getCurrentSong();

        if (t != null) {
            TextView title = (TextView) findViewById(R.id.text_song_title);
            title.setText(t.trackName);
        }
    }

	/**
	 * Converts to the seek bar's 0 to 1000 scale: 45 of 180 seconds gives 0.25, written as 250. A
	 * duration of 0 or less leaves the bar at 0.
	 */
	public void updateProgress(int elapsed, int duration) {
		float progress = 0;
		if (duration > 0) {
			progress = (float) elapsed / duration;
		}

		SeekBar sb = (SeekBar) this.findViewById(R.id.video_seekBar);

		if (sb != null) {
			sb.setMax(1000);
			sb.setProgress((int) (progress * 1000));
			((TextView) this.findViewById(R.id.text_elapsed)).setText(Logger.mksec2(elapsed));
			((TextView) this.findViewById(R.id.text_duration)).setText(Logger.mksec2(duration));
		}
	}

	@Override
	public void onEvent(Object from, int what, int value, Object data) {
		this.scheduleHide(3000);

		if (what == 1000 && value == 1018) {
			AudioManager am = (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		}

		this.listener.onEvent(from, what, value, data);
	}

	public void refreshTopControls() {
		// Posts to the UI thread so this may be called from any thread. Any Throwable from
		// updateStates is discarded.
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					PlayerOverlay.this.topControls.updateStates();
				} catch (Throwable th) {
				}
			}
		});
	}

	public void updateElapsed(int elapsed) {
		((TextView) this.findViewById(R.id.text_elapsed)).setText(Logger.mksec2(elapsed));
	}
}
