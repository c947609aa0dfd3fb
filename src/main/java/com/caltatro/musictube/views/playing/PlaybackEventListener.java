/*
 * Turns YouTube playback events into changes of the owning YoutubeVideoPlayer's mState and
 * mActionState and calls into its PlayerListener: onPlaying calls onCompleted, and onPaused calls
 * onBuffering. Seek events are only logged. While the player is in dragging mode, playing and
 * buffering events apply the chromeless style again, on the UI thread, and ignore any failure.
 */
package com.caltatro.musictube.views.playing;

import com.caltatro.musictube.MainActivity;
import com.google.android.youtube.player.YouTubePlayer;

import app.codec.Logger;

final class PlaybackEventListener implements YouTubePlayer.PlaybackEventListener {
	final YoutubeVideoPlayer videoPlayer;

	PlaybackEventListener(YoutubeVideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
	}

	public final void onStopped() {
		Logger.log("YOUTUBEPLAYER: onStopped");
		// A stop that follows a pause keeps STATE_PAUSING instead of becoming STATE_STOPPED.
		if (videoPlayer.mState != BaseVideoPlayer.STATE_PAUSING) {
			videoPlayer.mState = BaseVideoPlayer.STATE_STOPPED;
		}
	}

	public final void onSeekTo(int songTime) {
		Logger.log("YOUTUBEPLAYER: onSeekTo");
	}

	public final void onPlaying() {
		Logger.log("YOUTUBEPLAYER: onPlaying");
		videoPlayer.mState = BaseVideoPlayer.STATE_PLAYING;
		videoPlayer.mListener.onCompleted();
		videoPlayer.mActionState = videoPlayer.ACTION_PLAY;
		// isDraggable is set by setDraggingMode.
		if (videoPlayer.isDraggable)
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					try {
						videoPlayer.player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

					} catch (Throwable e) {
					}
				}
			});
	}

	public final void onPaused() {
		videoPlayer.mActionState = videoPlayer.ACTION_PAUSE;
		Logger.log("YOUTUBEPLAYER: onPaused");
		videoPlayer.mState = BaseVideoPlayer.STATE_PAUSING;
		videoPlayer.mListener.onBuffering();
	}

	public final void onBuffering(boolean state) {
		Logger.log("YOUTUBEPLAYER: onBuffering");
		if (videoPlayer.isDraggable)
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					try {
						videoPlayer.player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
					} catch (Throwable ignored) {
					}
				}
			});
	}
}
