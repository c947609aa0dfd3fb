/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView: a plain black view that renders
 * no video. initialize() reports success later on the main thread with a player that keeps the
 * loaded video id, a play/pause state and a position clock (elapsed time while playing), and
 * calls its listeners on the main thread in a real player's order. It plays no media, so every
 * video lasts a nominal three minutes.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	public YouTubePlayerView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * The developer key is ignored and initialization always succeeds, unlike the API, which can
	 * fail.
	 */
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, new Player(), false));
	}

	static final class Player implements YouTubePlayer, Handler.Callback {
		static final int DURATION = 180000;
		static final int LOADING = 0, LOADED = 1, STARTED = 2, PLAYING = 3, PAUSED = 4, SEEK = 5, BUFFERING = 6,
				FULLSCREEN = 7, END = 8;
		final Handler handler = new Handler(Looper.getMainLooper(), this);
		PlaybackEventListener playback;
		PlayerStateChangeListener state;
		OnFullscreenListener fullscreenListener;
		String videoId;
		boolean playing, started, fullscreen, released;
		int position;
		long since;

		public void loadVideo(String id) {
			loadVideo(id, 0);
		}

		public void loadVideo(String id, int timeMillis) {
			cueVideo(id);
			position = Math.max(0, Math.min(timeMillis, DURATION));
			play();
		}

		public void cueVideo(String id) {
			handler.removeMessages(END);
			videoId = id;
			position = 0;
			playing = started = false;
			send(LOADING, 0, null);
			send(LOADED, 0, id);
		}

		public void play() {
			if (videoId == null || playing)
				return;
			if (position >= DURATION)
				position = 0;
			playing = true;
			since = SystemClock.uptimeMillis();
			if (!started) {
				started = true;
				send(STARTED, 0, null);
			}
			send(PLAYING, 0, null);
			handler.sendEmptyMessageDelayed(END, DURATION - position);
		}

		public void pause() {
			if (!playing)
				return;
			position = getCurrentTimeMillis();
			playing = false;
			handler.removeMessages(END);
			send(PAUSED, 0, null);
		}

		public void seekToMillis(int millis) {
			position = Math.max(0, Math.min(millis, DURATION));
			send(SEEK, position, null);
			if (playing) {
				since = SystemClock.uptimeMillis();
				handler.removeMessages(END);
				handler.sendEmptyMessageDelayed(END, DURATION - position);
				send(BUFFERING, 1, null);
				send(BUFFERING, 0, null);
			}
		}

		public int getCurrentTimeMillis() {
			return playing ? (int) Math.min(DURATION, position + SystemClock.uptimeMillis() - since) : position;
		}

		public int getDurationMillis() {
			return videoId == null ? 0 : DURATION;
		}

		public boolean isPlaying() {
			return playing;
		}

		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playback = listener;
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			state = listener;
		}

		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		/** No controls are drawn, so styles and control flags change nothing. */
		public void setPlayerStyle(PlayerStyle style) {
		}

		public void setFullscreenControlFlags(int flags) {
		}

		public void setFullscreen(boolean fullscreen) {
			if (this.fullscreen != fullscreen) {
				this.fullscreen = fullscreen;
				send(FULLSCREEN, fullscreen ? 1 : 0, null);
			}
		}

		/**
		 * Calls after release still change state but report nothing; the API throws
		 * IllegalStateException instead.
		 */
		public void release() {
			released = true;
			playing = false;
			handler.removeCallbacksAndMessages(null);
		}

		private void send(int what, int arg, Object obj) {
			handler.obtainMessage(what, arg, 0, obj).sendToTarget();
		}

		public boolean handleMessage(Message m) {
			if (released)
				return true;
			if (m.what == END) {
				position = DURATION;
				playing = false;
			}
			// onAdStarted and onError are never reported here, though the API reports ads and
			// errors.
			if (state != null) {
				if (m.what == LOADING) state.onLoading();
				else if (m.what == LOADED) state.onLoaded((String) m.obj);
				else if (m.what == STARTED) state.onVideoStarted();
			}
			if (playback != null) {
				if (m.what == PLAYING) playback.onPlaying();
				else if (m.what == PAUSED) playback.onPaused();
				else if (m.what == SEEK) playback.onSeekTo(m.arg1);
				else if (m.what == BUFFERING) playback.onBuffering(m.arg1 != 0);
				else if (m.what == END) playback.onStopped();
			}
			if (m.what == END && state != null)
				state.onVideoEnded();
			if (m.what == FULLSCREEN && fullscreenListener != null)
				fullscreenListener.onFullscreen(m.arg1 != 0);
			return true;
		}
	}
}
