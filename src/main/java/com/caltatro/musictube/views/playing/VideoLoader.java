/*
 * Resolves playable video links for a track in three stages: startFetch downloads the track's page
 * through a DownloadThread, onEvent receives that download and loads it into a fresh WebView
 * together with JavaScript read from code.txt, and the page's alert callback hands the resulting
 * text to parseVideoLinks. parseVideoLinks splits that text into link and quality pairs, keeps one
 * http link per known quality on the track, and reports to the PlaybackListener. The song,
 * scriptFetcher and webView fields are shared between the download thread's callbacks and code
 * posted to the UI thread, and while stopped is set, events and parses return early.
 */
package com.caltatro.musictube.views.playing;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;

import app.codec.DownloadListener;
import app.codec.DownloadThread;
import app.codec.FileUtil;
import app.codec.Logger;

import java.util.Vector;

public final class VideoLoader implements DownloadListener {

   /**
    * Receives readiness, script and error notifications; startFetch and parseVideoLinks also ask
    * it whether it is active.
    */
   PlaybackListener listener;

   /**
    * Track being resolved; set by startFetch and compared with the app's current song so results
    * for a track the app has left are dropped while the listener is active.
    */
   Track song;
   /**
    * The download whose completion is awaited; onEvent handles event 3 only from this thread and
    * clears the field afterwards.
    */
   DownloadThread scriptFetcher;
   /**
    * While true, onEvent and parseVideoLinks return without doing anything.
    */
   boolean stopped = false;
   /**
    * WebView that runs the downloaded page and its extraction script; replaced on each handled
    * download and set to null once it has delivered its alert.
    */
   WebView webView;

   @Override
   protected final void finalize() throws Throwable {
      Logger.log("#########PlayerActivity DESTROYED");
      super.finalize();
   }

   public VideoLoader(PlaybackListener listener) {
      this.listener = listener;
   }

   /**
    * Starts fetching the script of a song.
    *
    * @param song the song to load
    */
   public final void startFetch(Track song) {
      AppContext context = AppContext.getInstance();
      this.song = song;
      // A download starts only when the listener is inactive or the track is the one the app
      // currently plays; otherwise only the song field changes.
      if (!listener.isActive() || song == context.getCurrentSong()) {
         String songScriptURL = context.buildVideoUrl(song);
         Logger.log("Song-Script:" + songScriptURL);

         DownloadThread thread = new DownloadThread(this, songScriptURL);
         thread.setTimeout(1);
         thread.resetOffset(false);
         thread.start();
         // Recorded so onEvent can ignore completions from any older download.
         scriptFetcher = thread;
      }
   }

   /**
    * Called with null from the download callback and with the page's alert text from the WebView;
    * every exception inside is swallowed, so callers never see a failure from here.
    */
   public final void parseVideoLinks(String script) {
      Vector qualities, videos, finalQualities, finalVideos;
      qualities = videos = finalQualities = finalVideos = null;

      //////////////////////////////////////////////
      try {
         if (AppContext.getInstance() == null) {
            return;
         }

         // if the song is still the same...
         Track currentSong = AppContext.getInstance().getCurrentSong();
         // Drops results for a track the app has moved away from, but only while the listener is
         // active.
         if (listener.isActive() && currentSong != song) { return; }
         if (stopped) { return; }

         if (script == null) {
            return;
         }
         // The loader's WebView reference is dropped whether or not the text below yields any
         // links.
         webView = null;

         if (script == null || script.length() == 0) {
            return;
         }

         String keyHeader = AppConfig.key;
         // each entry is: separator, link, separator, quality digits
         String key = "taoradengancachvakhongtrung";

         //////////////////////////////////////////////
         Logger.skip();
         qualities = new Vector(4);
         videos = new Vector(4);
         // Example with marker M: text "MhttpAM720MhttpBM360x" gives videos [httpA, httpB] and
         // qualities [720, 360]; the scan stops as soon as either marker of a pair is missing.
         for (int pos = 0; pos < script.length();) {
            int x1 = script.indexOf(key, pos);
            if (x1 == -1) break;
            // Searching from x1 + 10 moves past the start of the opening marker so the same
            // occurrence is not matched as the closing one.
            int x2 = script.indexOf(key, x1 + 10);
            if (x2 == -1) break;
            String video = script.substring(x1 + key.length(), x2);
            videos.add(video);

            // find the quality...
            x1 = x2 + key.length();
            // Only the run of digits right after the closing marker counts; an entry with none
            // gets an empty quality, which the filter below rejects.
            String quality = "";
            for (;x1 < script.length();x1++) {
               char c = script.charAt(x1);
               if (c >= '0' && c <= '9') {
                  quality = quality + c;
               } else {
                  break;
               }
            }
            qualities.add(quality);

            // move to next video...
            pos = x1;
         }
         // The raw, unfiltered lists are stored first and replaced after filtering below.
         song.tags = qualities;
         song.keywords = videos;

         //////////////////////////////////////////////
         // keep only http links of a known quality, one link per quality
         String preferredVideo = null;
         String preferredVideoQuality = null;
         // Only these quality labels are kept; any other, including an empty one, is skipped and
         // stays in the raw lists.
         String[] playables = new String[] { "1080", "720", "480", "360" };
         finalQualities = new Vector(4);
         finalVideos = new Vector(4);

         // now filter out the links...
         for (int i = 0; i < videos.size(); i++) {
            String vQuality = (String) qualities.elementAt(i);
            String vLink = (String) videos.elementAt(i);

            boolean allowed = false;
            for (int j = 0; j < playables.length; j++) {
               if (vQuality.equalsIgnoreCase(playables[j])) {
                  allowed = true;
                  break;
               }
            }

            // check if the quality is a known one
            if (allowed) {
               Logger.log(("QUALITY=" + vQuality));
               Logger.log(("VIDEO=" + vLink));

               // check if the link is valid...
               if (vLink.startsWith("http")) {
                  //check for it in the list...
                  boolean found = false;
                  // Linear lookup so the first http link seen for a quality wins and later ones
                  // with the same quality are ignored.
                  for (int j = 0; j < finalQualities.size(); j++) {
                     String fq = (String) finalQualities.elementAt(j);
                     if (fq.equalsIgnoreCase(vQuality)) {
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     // if it was not found, lets add it
                     preferredVideo = vLink;
                     preferredVideoQuality = vQuality;
                     finalVideos.add(vLink);
                     finalQualities.add(vQuality);
                  } else {
                     // quality already taken, go to next one...
                  }
               } else {
                  // remove the entry whose link is not http
                  videos.removeElementAt(i);
                  qualities.removeElementAt(i);
                  // Both raw lists shrank by one, so stepping i back makes the next pass read the
                  // entry that moved into this slot.
                  i = i - 1;
               }
            }
         }

         // re-set the main vectors
         song.tags = finalQualities;
         song.keywords = finalVideos;

         //////////////////////////////////////////////
         // we are prepared...
         if (preferredVideo != null) {
            Logger.log(("PREPARING play: " + preferredVideo));
            // Only a run that kept at least one link changes the app's quality setting.
            AppContext.getInstance().setQuality(preferredVideoQuality);
            if (listener != null) {
               listener.onPlayReady(song);
            }

         } else {
            // The listener is told the track is ready even when nothing passed the filter; the
            // track then holds empty tag and keyword lists.
            if (listener != null) {
               listener.onPlayReady(song);
            }
         }
      } catch (Throwable exception) {
      }
   }

   // ******************************************************
   // DownloadListener events...
   // ******************************************************
   @Override
   public final void onEvent(final Object source, final int event, final int code, final Object value) {

      // Events are ignored when there is no main activity instance or the loader is stopped.
      if (MainActivity.getInstance() == null) return;
      if (stopped) return;

      // Event 11 hands the download's value to the listener as a script string and cancels that
      // download.
      if (event == 11) {
         DownloadThread thread = (DownloadThread) source;
         String script = (String) value;
         listener.onScript(script);
         thread.cancel();
      }

      if (event == 9) {
         // A 404 reply is reported as error 12, any other failure code as 9.
         int errorCode = code == 404 ? 12 : 9;
         if (listener != null) {
            listener.onError(errorCode);
         }
      }

      if (event == 10) {
         if (listener != null) {
            listener.onError(10);
         }
      }

      // if we have downloaded the video data now...
      if (event == 3) {
         // For event 3, value holds the downloaded bytes and code holds their length.
         DownloadThread thread = (DownloadThread) source;
         int flags = thread.getTimeout();

         // protect us from the state modification...
         try {
            synchronized (scriptFetcher) {
               // Completions from any download other than the one recorded in scriptFetcher are
               // ignored.
               if (thread == scriptFetcher) {
                  byte[] data = (byte[]) value;
                  int length = (int) code;
                  Logger.log(("---------SCRIPT-Length:" + length));
                  // A body under 600 bytes is treated as unusable: parseVideoLinks(null) returns
                  // at its null check and the listener gets error 12.
                  if (length < 600) {
                     // probably not good...
                     parseVideoLinks(null);
                     if (listener != null) {
                        listener.onError(12);
                     }
                  } else {
                     // Length and bytes are packed into a Vector for the Runnable, because WebView
                     // calls have to run on the UI thread.
                     final Vector args = new Vector(2);
                     args.add(new Integer(length));
                     args.add(data);

                     MainActivity.getInstance().runOnUiThreadSafely(new Runnable() {
                        public final void run() {
                           try {
                              Vector params = args;
                              Integer tlen = (Integer) params.elementAt(0);
                              byte[] tdata = (byte[]) params.elementAt(1);
                              try {
                                 // Disables and drops any previous WebView first; when there is
                                 // none, the resulting exception is caught and ignored.
                                 synchronized (webView) {
                                    webView.getSettings().setJavaScriptEnabled(false);
                                    webView.setWebChromeClient(null);
                                    webView.setWebViewClient(null);
                                    webView.clearCache(true);
                                    webView.stopLoading();
                                    webView = null;
                                 }
                              } catch (Throwable _ignore) {
                              }

                              webView = new WebView(MainActivity.getInstance());
                              webView.getSettings().setJavaScriptEnabled(true);

                              // Decodes only the first tlen bytes, using the platform default
                              // charset.
                              String htmlData = new String(tdata, 0, tlen.intValue());
                              app.codec.ByteReader codeFile = FileUtil.readFile(AppConfig.dataPath, "code.txt");
                              String jsCode = codeFile == null ? null : Logger.utf8_to_string(codeFile.getBuffer(), 0, codeFile.size());
                              // A code.txt in the data folder overrides the bundled copy unless it
                              // is missing or shorter than 512 characters.
                              if (jsCode == null || jsCode.length() < 512) {
                                 jsCode = FileUtil.readBundled("code.txt");
                              }
                              // The prefix makes loadUrl run the text as JavaScript in the current
                              // page instead of navigating.
                              jsCode = "javascript:" + jsCode;

                              String key = AppConfig.key;
                              Logger.skip();
                              // The page is loaded first and the script URL second; both calls are
                              // issued before the clients below are attached.
                              webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
                              webView.loadUrl(jsCode);
                              webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                              webView.setWebChromeClient(new WebChromeClient() {
                                 // The page reports its result through alert: a null message
                                 // clears the app's current video and reports error 12, and any
                                 // other message is parsed as links.
                                 @Override
                                 public final boolean onJsAlert(final WebView view, final String url, final String msg, final JsResult result) {
                                    if (msg == null) {
                                       AppContext.getInstance().setCurrentVideo(null);
                                       parseVideoLinks(null);
                                       if (listener != null) {
                                          listener.onError(12);
                                       }
                                       // Confirming the result lets the page's alert call return.
                                       result.confirm();

                                    } else {
                                       Logger.log("==========VIDEO============");
                                       Logger.log(msg);
                                       Logger.log("===========================");
                                       parseVideoLinks(msg);
                                       result.confirm();
                                    }

                                    // release the WebView...
                                    try {
                                       // After a result is handled the view is disabled and the
                                       // field cleared, so later alerts from this view are no
                                       // longer received.
                                       synchronized (view) {
                                          view.getSettings().setJavaScriptEnabled(false);
                                          view.setWebChromeClient(null);
                                          view.setWebViewClient(null);
                                          view.clearCache(true);
                                          view.stopLoading();
                                          webView = null;
                                       }
                                    } catch (Throwable _ignore) {
                                    }
                                    // Returning true tells WebView the alert was handled, so no
                                    // dialog is shown.
                                    return true;
                                 }
                              });

                              webView.setWebViewClient(new WebViewClient() {
                                 @Override
                                 public final void onPageFinished(final WebView view, final String url) {
                                    // When loading finishes, the page's GetUrl result is passed to
                                    // alert, which routes it into onJsAlert above.
                                    webView.loadUrl("javascript:alert(GetUrl());");
                                 }
                              });
                           } catch (Throwable exception) {
                              Logger.log(exception.toString());
                           }
                        }
                     });

                  }
                  // Cleared for short and long bodies alike, so a repeated completion from the
                  // same thread no longer matches.
                  scriptFetcher = null;
               }
            }
         } catch (Throwable exception) {
            exception.printStackTrace();
         }

         if (flags == 1) {
            thread = scriptFetcher;
         }
      }
   }

}
