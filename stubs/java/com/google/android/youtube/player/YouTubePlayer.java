/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer interface and its nested listener
 * and constant types, with only the members the app calls or implements.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	void loadVideo(String videoId);
	void loadVideo(String videoId, int timeMillis);
	void cueVideo(String videoId);
	void play();
	void pause();
	void seekToMillis(int millis);
	int getCurrentTimeMillis();
	int getDurationMillis();
	boolean isPlaying();
	void setPlaybackEventListener(PlaybackEventListener listener);
	void setPlayerStateChangeListener(PlayerStateChangeListener listener);
	void setOnFullscreenListener(OnFullscreenListener listener);
	void setPlayerStyle(PlayerStyle style);
	void setFullscreenControlFlags(int flags);
	void setFullscreen(boolean fullscreen);
	void release();

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlaybackEventListener {
		void onPlaying();
		void onPaused();
		void onStopped();
		void onBuffering(boolean isBuffering);
		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();
		void onLoaded(String videoId);
		void onAdStarted();
		void onVideoStarted();
		void onVideoEnded();
		void onError(ErrorReason reason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	/**
	 * The API also has MINIMAL.
	 */
	enum PlayerStyle {
		DEFAULT, CHROMELESS
	}

	/**
	 * The API has many more error reasons.
	 */
	enum ErrorReason {
		UNEXPECTED_SERVICE_DISCONNECTION
	}
}
