package com.caltatro.musictube.views.playing;

/**
 * Playback control surface for a player.
 */
public interface PlayerCallbacks {
    boolean isReady();
    boolean isPlaying();
    int getPosition();
    void play();
    void pause();
    void stop();
    void toggleFullscreen();
}
