/*
 * Callbacks the loaders use to report ready tracks, fetched scripts, numeric errors and lookup
 * results, and to ask whether the listener is active.
 */
package com.caltatro.musictube.views.playing;

import com.caltatro.musictube.data.Track;
import com.google.gdata.data.youtube.VideoEntry;

public interface PlaybackListener {
   public void onError(int errorCode);
   public void onPlayReady(Track song);
   public void onScript(String script);
   public boolean isActive();

   public void onResult(Track toPlay, VideoEntry videoEntry, String string);
}
