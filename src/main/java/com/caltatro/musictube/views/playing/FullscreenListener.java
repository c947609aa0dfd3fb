package com.caltatro.musictube.views.playing;

import com.google.android.youtube.player.YouTubePlayer;

/**
 * Fullscreen callback; leaving fullscreen only reads the listener and performs no action.
 */
final class FullscreenListener implements YouTubePlayer.OnFullscreenListener {
	final YoutubeVideoPlayer videoPlayer;

	FullscreenListener(YoutubeVideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
	}

	public final void onFullscreen(boolean state) {
		if (!state) {
			BaseVideoPlayer.PlayerListener listener = videoPlayer.mListener;
		}
	}
}
