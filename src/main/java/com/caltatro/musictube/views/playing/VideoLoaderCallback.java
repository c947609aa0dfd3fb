/*
 * Passes YouTubeLoader outcomes to the loader's PlaybackListener: the loader's current track with
 * its videoEntry on success, or no entry plus an error message on failure.
 */
package com.caltatro.musictube.views.playing;

final class VideoLoaderCallback implements com.caltatro.musictube.data.YouTubeLoader.Callback {
   final VideoLoader  loader;
   VideoLoaderCallback(VideoLoader loader) {
     this.loader = loader;
   }
   // on some conditions...
   @Override
   public final void onResult(Object params, int code, Object result) {
      if (loader.listener != null) {
         loader.listener.onResult(loader.song, loader.song.videoEntry, null);
      }
   }

   // default couldn't load the video.
   @Override
   public final void onError(Object params, String errorMessage) {
      String error = errorMessage;
      // A null or empty message is replaced with a default text.
      if (error == null || error.length() == 0) {
         error = "Can't play this video.";
      }
      if (loader.listener != null) {
         loader.listener.onResult(loader.song, null, error);
      }
   }
}
