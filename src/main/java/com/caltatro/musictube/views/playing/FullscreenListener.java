/*
 * Holds the YoutubeVideoPlayer that initPlayer registers it for. Fullscreen changes reported by
 * the YouTube player are ignored.
 */
package com.caltatro.musictube.views.playing;

import com.google.android.youtube.player.YouTubePlayer;

/**
 * Fullscreen callback; it takes no action.
 */
final class FullscreenListener implements YouTubePlayer.OnFullscreenListener {
	final YoutubeVideoPlayer videoPlayer;

	FullscreenListener(YoutubeVideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
	}

	public final void onFullscreen(boolean state) {
	}
}
