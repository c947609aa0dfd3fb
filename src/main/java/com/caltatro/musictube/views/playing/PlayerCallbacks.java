/*
 * Operations a player offers to playback controls: state queries, release, track navigation and
 * play toggling.
 */
package com.caltatro.musictube.views.playing;

public interface PlayerCallbacks {
    boolean hasMedia();
    boolean isPaused();
    int getPosition();
    void release();
    void previous();
    void next();
    void togglePlay();
}
