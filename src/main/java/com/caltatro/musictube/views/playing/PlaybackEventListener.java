package com.caltatro.musictube.views.playing;

import com.caltatro.musictube.MainActivity;
import com.google.android.youtube.player.YouTubePlayer;

import app.codec.Logger;

/**
 * Maps YouTube playback callbacks onto the owning player's state fields and listener.
 */
final class PlaybackEventListener implements YouTubePlayer.PlaybackEventListener {
	final YoutubeVideoPlayer videoPlayer;

	PlaybackEventListener(YoutubeVideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
	}

	public final void onStopped() {
		Logger.log("YOUTUBEPLAYER: onStopped");
		// A stop does not overwrite the paused state 4, so a user pause is kept distinct from
		// state 5.
		if (videoPlayer.mState != 4) {
			videoPlayer.mState = 5;
		}
	}

	public final void onSeekTo(int songTime) {
		Logger.log("YOUTUBEPLAYER: onSeekTo");
	}

	public final void onPlaying() {
		Logger.log("YOUTUBEPLAYER: onPlaying");
		videoPlayer.mState = 3;
		videoPlayer.mListener.onCompleted();
		videoPlayer.mActionState = 2;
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
		videoPlayer.mActionState = 3;
		Logger.log("YOUTUBEPLAYER: onPaused");
		videoPlayer.mState = 4;
		videoPlayer.mListener.onBuffering();
	}

	/**
	 * Buffering also reapplies chromeless style in drag mode.
	 */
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
