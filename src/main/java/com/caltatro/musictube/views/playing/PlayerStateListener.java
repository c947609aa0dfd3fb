/*
 * Receives YouTube player state changes for a YoutubeVideoPlayer. A started video sets
 * STATE_PLAYING and calls the listener's onPrepared, and an ended video calls its onPlay. Errors
 * are shown as a toast before recovery. Loading, loaded and ad events are only logged.
 */
package com.caltatro.musictube.views.playing;

import com.caltatro.musictube.MainActivity;
import com.google.android.youtube.player.YouTubePlayer;

import app.codec.Logger;

/**
 * Maps YouTube player state changes onto the owning player.
 */
final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {
	final YoutubeVideoPlayer videoPlayer;

	PlayerStateListener(YoutubeVideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
	}

	public final void onVideoStarted() {
		Logger.log("YOUTUBEPLAYER: state onStarted");
		videoPlayer.mState = BaseVideoPlayer.STATE_PLAYING;
		videoPlayer.mListener.onPrepared();
	}

	public final void onVideoEnded() {
		Logger.log("YOUTUBEPLAYER: onVideoEnded");
		videoPlayer.mListener.onPlay();
	}

	public final void onLoading() {
		Logger.log("YOUTUBEPLAYER: state onLoading");
	}

	public final void onLoaded(String videoId) {
		Logger.log("YOUTUBEPLAYER: state onLoaded");
		// The play count and history are updated once, by onPrepared after onVideoStarted.
	}

	/**
	 * A service disconnection rebuilds the player through initPlayer(true), which cues the video
	 * without starting it. Any other error asks the listener for the next track with
	 * onNextRequested(false).
	 */
	public final void onError(YouTubePlayer.ErrorReason reason) {
		Logger.log("YOUTUBEPLAYER: state onError");
		MainActivity.getInstance().showToast("Error: " + reason.toString());
		if (reason.equals(YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION)) {
			videoPlayer.initPlayer(true);
		} else {
			videoPlayer.mListener.onNextRequested(false);
		}
	}

	public final void onAdStarted() {
		Logger.log("YOUTUBEPLAYER: state onAdStarted");
	}
}
