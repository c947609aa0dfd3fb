/*
 * Shows the current track's details and an expandable lyrics panel inside a tab page. refresh
 * reads the current song from AppContext and fills in the thumbnail, title, rating, fileSize,
 * duration, artist and description. It may also start a YouTubeLoader request whose callback calls
 * refresh again on the UI thread. Lyrics move through the shared AppContext.lyricState: loadLyric
 * starts a LyricsFetcher from state 0, showLyric inserts a WebView and sets state 2, and
 * resetLyricView removes that WebView and returns to 0. The track field is set only when a video
 * entry exists, and lyricTrack records which track the shown WebView belongs to.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.codec.DownloadListener;
import app.codec.Logger;
import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.LyricsFetcher;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;
import com.google.gdata.data.youtube.VideoEntry;

public final class LyricTab extends LinearLayout implements Refreshable {

	ViewGroup hideLyricTopFrame;
	ViewGroup hideLyricBottomFrame;
	ViewGroup showLyricFrame;

	View hideLyricControl0;
	View hideLyricControl1;
	View showLyricControl;

	ImageLoader imageLoader = null;
	DownloadListener listener;

	/**
	 * True when the last refresh found a current VideoEntry; onVisibilityChanged clears track when
	 * it is false.
	 */
	boolean hasEntry = false;
	Track track;
	/**
	 * Track whose lyrics the inserted WebView shows; refresh resets the view whenever this differs
	 * from track.
	 */
	Track lyricTrack;

	public LyricTab(Context context, DownloadListener listener) {
		super(context);
		this.listener = listener;

		setBackgroundColor(0xffffffff); // White
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Small displays and small phones get the compact layout; both layouts must define every
		// id looked up below, or the calls that follow dereference null.
		if (MainActivity.getInstance().isSmallDisplay()
				|| MainActivity.getInstance().isSmallPhone())
			inflater.inflate(R.layout.tab_info_small, this);
		else
			inflater.inflate(R.layout.tab_info, this);

		hideLyricControl0 = findViewById(R.id.tab_info_hide_lyric_control0);
		hideLyricControl1 = findViewById(R.id.tab_info_hide_lyric_control1);
		showLyricControl = findViewById(R.id.tab_info_show_lyric_control);

		hideLyricTopFrame = (ViewGroup) findViewById(R.id.tab_info_hide_lyric_top_frame);
		hideLyricBottomFrame = (ViewGroup) findViewById(R.id.tab_info_hide_lyric_bottom_frame);
		showLyricFrame = (ViewGroup) findViewById(R.id.tab_info_show_lyric_frame);

		// Start collapsed: only the show control is attached and both hide frames are empty.
		showLyricControl();
		hideLyricControl0.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				hideLyric();
			}
		});
		hideLyricBottomFrame.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				hideLyric();
			}
		});
		showLyricFrame.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				loadLyric();
			}
		});

		findViewById(R.id.share_twitter).setOnClickListener(
				new View.OnClickListener() {
					public final void onClick(View view) {
						// The source passed is the anonymous click listener, not the tab; the two
						// share buttons differ only in the command code.
						LyricTab.this.listener.onEvent(this, 1000, 1121, null);
					}
				});
		findViewById(R.id.share_facebook).setOnClickListener(
				new View.OnClickListener() {
					public final void onClick(View view) {
						LyricTab.this.listener.onEvent(this, 1000, 1120, null);
					}
				});
		refresh();
	}

	/**
	 * Refreshes each time the tab becomes visible; without a video entry the track is dropped
	 * first, so the final check in refresh resets any leftover lyrics.
	 */
	protected final void onVisibilityChanged(View view, int visibility) {
		if (visibility == View.VISIBLE) {
			if (!this.hasEntry)
				this.track = null;
			refresh();
		}
	}

	/**
	 * A view can have only one parent, so each frame is emptied before its control is re-added;
	 * this method and showLyricControl swap between the expanded and collapsed control sets.
	 */
	private void showHideLyricControls() {
		hideLyricTopFrame.removeAllViews();
		hideLyricTopFrame.addView(hideLyricControl0);
		hideLyricBottomFrame.removeAllViews();
		hideLyricBottomFrame.addView(hideLyricControl1);
		showLyricFrame.removeAllViews();
	}

	private void showLyricControl() {
		hideLyricTopFrame.removeAllViews();
		hideLyricBottomFrame.removeAllViews();
		showLyricFrame.removeAllViews();
		showLyricFrame.addView(showLyricControl);
	}

	/**
	 * Reattaches the show control first, then replaces the text of tab_info_show_lyric_text.
	 */
	private void showLyricText(String lyricString) {
		showLyricControl();
		((TextView) findViewById(R.id.tab_info_show_lyric_text))
				.setText(lyricString);
	}

	public final void refresh() {
		final Track currentTrack = AppContext.getInstance().getCurrentSong();
		if (currentTrack != null) {
			final Track pendingSong = AppContext.getInstance().getCurrentSong();
			// bitrate doubles as a load marker: 9 is set before anything else so later refreshes
			// skip this block, and the loader runs only when trackName is empty; its callback
			// writes 0 back on success and 2 on error.
			if ((pendingSong != null) && (pendingSong.bitrate == 0)) {
				pendingSong.bitrate = 9;

				if ((pendingSong.trackName == null)
						|| (pendingSong.trackName.length() == 0))
					new YouTubeLoader(new YouTubeLoader.Callback() {
						public final void onResult(Object source,
								int code,
								Object result) {
							// Set back to 0 before the refresh is posted; the views are touched
							// only through runOnUiThread.
							pendingSong.bitrate = 0;
							MainActivity.getInstance().runOnUiThread(
									new Runnable() {
										public final void run() {
											try {
												LyricTab.this.refresh();
												return;
											} catch (Throwable throwable) {
												throwable.printStackTrace();
												return;
											}
										}
									});
						}

						public final void onError(Object source,
								String message) {
							pendingSong.bitrate = 2;
						}
					}).loadVideoInfo(pendingSong.trackId, pendingSong);
			}
			try {
				ImageView test = ((ImageView) this
						.findViewById(R.id.tab_info_icon));

				// The thumbnail is looked up in the cache under the resolved id; a hit is shown
				// directly, while a miss shows the default image and queues a download with that
				// id as its cache name.
				String mediaId = AppContext.getInstance().resolveId(
						currentTrack.trackId);
				Logger.log("============" + mediaId);
				Bitmap thumbImage = Logger.loadBitmap(
						AppConfig.cacheDir, mediaId);
				if (thumbImage != null) {
					((ImageView) test).setTag(null);
					((ImageView) test).setImageBitmap(thumbImage);
				} else {
					((ImageView) test).setImageResource(R.drawable.thumb_default);
					ImageLoadRequest imageLoadRequest = new ImageLoadRequest(
							test, currentTrack.getThumbnailUrl());
					imageLoadRequest.setCacheName(mediaId);
					this.imageLoader = new ImageLoader();
					this.imageLoader.enqueue(imageLoadRequest);
				}
				((TextView) findViewById(R.id.tab_info_song))
						.setText(currentTrack.title);

				((TextView) findViewById(R.id.tab_info_rating_percent))
						.setText(new StringBuilder()
								.append(currentTrack.rating).append("%")
								.toString());

				((TextView) findViewById(R.id.tab_info_rating_views_num))
						.setText(Logger.fmt(currentTrack.fileSize));

				((TextView) findViewById(R.id.tab_info_time))
						.setText(Logger
								.mksec2(currentTrack.durationSeconds));

				// Falls back to composer when artistName is null or empty.
				TextView artistTextView = (TextView) findViewById(R.id.tab_info_artist);
				if ((currentTrack.artistName != null)
						&& (currentTrack.artistName.length() > 0))
					artistTextView.setText(currentTrack.artistName);
				else
					artistTextView.setText(currentTrack.composer);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}

			// Any value other than 0 or 1 falls to the last branch, which acts only when a track
			// is held.
			int lyricState = AppContext.getInstance().lyricState;

			if (lyricState == 0) {
				resetLyricView();
				showLyricControl();
			} else if (lyricState == 1) {
				showLyricText("Getting lyric, please wait...");
			} else if (this.track != null) {
				// Status 2 is only set once showLyric has stored lyrics on the track. The lyric
				// text is read back from albumArtist; a tab without a track clears it below.
				showLyric(this.track.albumArtist);
				showHideLyricControls();
			}

			// track is assigned only here, so loadLyric can fetch only for songs that have a
			// loaded VideoEntry.
			VideoEntry videoEntry = AppContext.getInstance().getCurrentVideo();
			TextView desc = (TextView) this
					.findViewById(R.id.tab_info_detail1);
			if (videoEntry != null) {
				this.track = currentTrack;
				desc.setText(videoEntry.getMediaGroup().getDescription()
						.getPlainTextContent());
				this.hasEntry = true;
			} else {
				desc.setText("...");
				this.hasEntry = false;
			}

			// Removes lyrics that belong to an earlier track: after switching from song A to song
			// B, lyricTrack is A and track is B, so the view is reset.
			if ((this.track == null)
					|| (this.lyricTrack != this.track))
				resetLyricView();
		}
	}

	/**
	 * On null, shows the failure prompt; otherwise caches and displays the lyrics. resetLyricView
	 * runs first, so any earlier WebView is removed before a new one is added.
	 */
	final void showLyric(final String lyrics) {
		resetLyricView();
		if (lyrics == null) {
			showLyricText("Getting lyric failed. Tap to retry.");
			this.findViewById(R.id.tab_info_show_lyric_icon).setVisibility(
					View.VISIBLE);
			// Back to state 0, so the next tap on the show frame retries through loadLyric.
			AppContext.getInstance().lyricState = 0;
			forceLayout();
			return;
		} else {
			// Cached on the track so a later loadLyric shows the lyrics without fetching again.
			track.albumArtist = lyrics;
			// Passing the text through Html.fromHtml and then Html.toHtml rewrites it into
			// Android's own HTML subset before it is wrapped in black, centred markup.
			String html = "<FONT COLOR=\"#000000\"><CENTER>"
					+ Html.toHtml(Html.fromHtml(lyrics))
					+ "</CENTER></FONT>";
			WebView webView = new WebView(getContext());
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			// The fixed id lets resetLyricView find and remove this view.
			webView.setId(113);
			LinearLayout layout = (LinearLayout) this
					.findViewById(R.id.tab_info_detail_view_linear_layout);
			showHideLyricControls();
			showLyricFrame.removeAllViews();
			// Inserted at the show frame's current index, which places the WebView directly before
			// that frame.
			layout.addView(webView, layout.indexOfChild(showLyricFrame));
			forceLayout();
			// Recorded so that refresh can tell whether the WebView still matches the current
			// track.
			lyricTrack = track;
			AppContext.getInstance().lyricState = 2;
		}
	}

	/**
	 * Returns to the collapsed state: lyricState 0, the "Show lyric" prompt, the show icon, and no
	 * lyrics WebView.
	 */
	private void resetLyricView() {
		AppContext.getInstance().lyricState = 0;
		showLyricControl();
		showLyricText("Show lyric");
		this.findViewById(R.id.tab_info_show_lyric_icon).setBackgroundResource(
				R.drawable.lyric_show);
		View lyricWebView = this.findViewById(113);
		if (lyricWebView != null)
			((LinearLayout) this
					.findViewById(R.id.tab_info_detail_view_linear_layout))
					.removeView(lyricWebView);
	}

	final void hideLyric() {
		resetLyricView();
	}

	final void loadLyric() {
		// Acts only in state 0; this method never sets state 1 itself.
		if (AppContext.getInstance().lyricState == 0) {
			showLyricText("Getting lyric, please wait...");
			// Without a track nothing is fetched, and the wait text stays on screen.
			if (track != null) {
				if ((track.albumArtist != null)
						&& (track.albumArtist.length() > 0))
					showLyric(track.albumArtist);
				else {
					LyricsFetcher.LyricsCallback lyricsCallback = new LyricsFetcher.LyricsCallback() {
						public final void onResult(final Object source,
								final Object result) {
							MainActivity.getInstance().runOnUiThread(
									new Runnable() {
										public final void run() {
											try {
												LyricsFetcher fetcher = (LyricsFetcher) source;
												String text = (String) result;
												// A result is dropped unless the fetcher's pending
												// track is still this tab's track, so a late answer
												// for an earlier song does not replace the current
												// view.
												if (fetcher
														.getPending() == track) {
													// too short to be real lyrics: report as failure
													if ((text == null)
															|| (text.length() <= 50))
														onResult(
																source, (String) null);
													else
														showLyric((String) result);
												}
											} catch (Throwable throwable) {
												throwable.printStackTrace();
											}
										}
									});
						}

						// Failure path, also reached from the success path when the text is short;
						// it posts showLyric(null) under the same pending-track check.
						public final void onResult(final Object source,
								String message) {
							MainActivity.getInstance().runOnUiThread(
									new Runnable() {
										public final void run() {
											if (((LyricsFetcher) source)
													.getPending() == track)
												showLyric(null);
										}
									});
						}
					};
					LyricsFetcher lyricsFetcher = new LyricsFetcher(
							lyricsCallback);
					// The pending track is set before search, so both callbacks can compare
					// against it.
					lyricsFetcher.setPending(this.track);
					lyricsFetcher.search(this.track.title);
				}
			}
		}
	}
}
