/*
 * Shows the comments of the current song as a list that loads more pages on request. refresh
 * starts a first-page load through YouTubeLoader whenever the current song is a different Track
 * object, and shows a LoadingView footer meanwhile. onCommentsLoaded drops answers for songs no
 * longer shown and appends each page to the shared comments vector, which CommentList is built on.
 * While a next page URL exists, a trailing null entry marks that more can be loaded. Events 1232
 * or 1002 request that next page, and the loading flag keeps a second request from starting while
 * one is outstanding.
 */
package com.caltatro.musictube.views.playing;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.LoadingView;
import com.google.gdata.data.youtube.CommentEntry;

import java.util.Vector;

import app.codec.DownloadListener;

public final class CommentsView extends LinearLayout implements DownloadListener, Refreshable {
	/**
	 * Taken from the loader after each page; null means there is no further page, and onEvent then
	 * ignores requests.
	 */
	String nextPageUrl = null;

	/**
	 * Set when a load starts and cleared when its answer or a first-page error arrives.
	 */
	boolean loading = false;
	/**
	 * Compared by reference with the current song, so refresh reloads only when the Track object
	 * changes.
	 */
	Track video;
	DownloadListener listener;

	public CommentsView(Context context, DownloadListener listener) {
		super(context);
		setOrientation(VERTICAL);
		this.listener = listener;
		// Without a current song nothing loads until refresh runs again.
		if (AppContext.getInstance().getCurrentSong() != null)
			refresh();
	}

	/**
	 * An empty list clears video so refresh reloads even for the same track, unless its first page
	 * is still loading.
	 */
	protected final void onVisibilityChanged(View changedView, int visibility) {
		if (visibility == VISIBLE) {
			if (comments.size() == 0 && !loading)
				video = null;
			refresh();
		}
	}

	/**
	 * Shared with CommentList. At most one null entry is kept, always as the last element.
	 */
	Vector<CommentEntry> comments = new Vector<CommentEntry>(50);
	CommentList listView = null;

	public final void onEvent(Object source, int event, int param, Object sender) {
		try {
			// When a load is already running, only the load-more label is set again.
			if (event == 1232 || event == 1002) {
				if (nextPageUrl == null)
					return;
				if (!loading) {
					loading = true;
					// Next pages report through CommentFetchCallback, so a failure arrives as null
					// data.
					YouTubeLoader loader = new YouTubeLoader(new CommentFetchCallback(this));
					loader.loadComments(AppContext.getInstance().getCurrentSongId(), nextPageUrl);
				}
				((CommentAdapter) listView.getAdapter()).setLoadMoreText("loading...");
			}
		} catch (Throwable ignored) {
		}
	}

	public final void refresh() {
		Track track = AppContext.getInstance().getCurrentSong();
		if (video != track) {
			removeAllViews();
			nextPageUrl = null;
			listView = null;
			comments.removeAllElements();
			video = track;
			// First-page callback: an error here only clears loading and the footer, leaving the
			// view empty.
			YouTubeLoader loader = new YouTubeLoader(new YouTubeLoader.Callback() {
				public void onResult(Object sender, int type, Object data) {
					onCommentsLoaded(sender, data);
				}

				public void onError(Object sender, String error) {
					// Runs on the UI thread because it changes the view hierarchy.
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							loading = false;
							if (footerView != null)
								removeView(footerView);
						}
					});
				}
			});
			loading = true;
			loader.loadComments(AppContext.getInstance().getCurrentSongId(), null);
			if (footerView == null)
				footerView = new LoadingView(getContext());

			// A view that already has a parent cannot be added again, so the reused footer is
			// removed first.
			removeView(footerView);
			addView(footerView);
		}
	}

	LoadingView footerView;

	final void onCommentsLoaded(Object loaderObj, Object data) {
		Activity ac = (Activity) getContext();
		// an answer for a song that is no longer shown is dropped
		if (video != null && !AppContext.getInstance().resolveId(video.trackId).equals(((YouTubeLoader) loaderObj).query))
			return;

		loading = false;
		// A failed page still takes the loader's URL, so a retry uses whatever that loader holds.
		nextPageUrl = ((YouTubeLoader) loaderObj).nextPageUrl;
		@SuppressWarnings("unchecked")
		Vector<CommentEntry> group = (Vector<CommentEntry>) data;
		try {
			// The old null marker is removed before a page is appended. For example, [a, b, null]
			// plus page [c] becomes [a, b, c] here, and the marker is added back after the loop.
			if (comments.size() > 0 && comments.lastElement() == null) {
				comments.removeElementAt(comments.size() - 1);
			}

			// With null data, group.size() throws and the catch skips appending, keeping the
			// comments already loaded.
			for (int i = 0; i < group.size(); i++) {
				comments.add(group.elementAt(i));
			}

		} catch (Throwable ignored) {
		}

		if (nextPageUrl != null)
			comments.add(null);

		if (footerView != null) {
			removeView(footerView);
		}

		// Nothing loaded and no next page: a centred "No comment" text replaces the footer.
		if (comments.size() == 0) {
			TextView noComment = new TextView(getContext());
			LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = AppContext.dpToPx(36);// 36dp
			params.gravity = Gravity.CENTER_HORIZONTAL;

			noComment.setLayoutParams(params);
			noComment.setTextColor(0xff000000);
			addView(noComment);
			noComment.setText("No comment");

		} else if (listView == null) {
			// On the first non-empty answer, every child, including an earlier "No comment" text,
			// gives way to the list. Later pages only call refreshComments on the same list.
			removeAllViews();
			listView = new CommentList(ac, comments, this);
			listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addView(listView);
		} else
			listView.refreshComments();

	}

}
