/*
 * Extends the song list adapter so that a null last entry in the playlist's tracks is drawn as a
 * load-more row, whose status text setStatusText can change later. Rows are tagged with view ids,
 * 111 for the load-more row and 222 for song rows, so a load-more view is never reused as a song
 * row. Deleting a song sends a delete request through YouTubeLoader. The track is removed from the
 * local list only after that request succeeds, and the removal runs on the UI thread.
 */
package com.caltatro.musictube.views.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.ListEntry;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.SongAdapter;

import app.codec.DownloadListener;

@SuppressLint("NewApi")
public final class LoadMoreAdapter extends SongAdapter {

	/**
	 * The most recently inflated load-more row, which setStatusText writes into; it stays null
	 * until such a row has been drawn.
	 */
	View loadMoreView;
	final int marker = 1234;

	public LoadMoreAdapter(Context c, ListEntry playlist,
			DownloadListener listener) {
		super(playlist, listener);
	}

	/**
	 * Any failure while finding or setting the text view is swallowed, so a status update never
	 * throws back to the caller.
	 */
	public final void setStatusText(String msg) {
		try {
			if (loadMoreView != null) {
				TextView tv = (TextView) loadMoreView
						.findViewById(R.id.row_load_more_text);
				tv.setText(msg);
			}
		} catch (Throwable e) {

		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = MainActivity.getInstance().getLayoutInflater();

		View v = convertView;
		// The load-more row is inflated fresh instead of recycled, so loadMoreView points at the
		// latest one drawn.
		if (position == playlist.tracks.size() - 1
				&& playlist.tracks.lastElement() == null) {
			loadMoreView = vi.inflate(R.layout.row_load_more, null);
			loadMoreView.setId(111);
			v = loadMoreView;
		} else {

			// A recycled load-more view is dropped so the parent class inflates a proper song row
			// in its place.
			if (v != null && v.getId() == 111)
				v = null;

			v = super.getView(position, v, parent);
			v.setId(222);
		}

		return v;
	}

	@Override
	protected final void deleteSong(final Track track) {

		// Tracks no longer in the playlist are ignored, so a repeated delete sends no second
		// request.
		if (playlist.tracks.contains(track)) {

			YouTubeLoader taskUnfav = new YouTubeLoader(new YouTubeLoader.Callback() {

				@Override
				public final void onError(Object src, String errorMsg) {
					MainActivity.getInstance().showToast(errorMsg);
				}

				@Override
				public final void onResult(Object src, int appData, Object result) {

					// The removal and refresh are posted to the UI thread, since an adapter's
					// backing data must change there.
					MainActivity.getInstance().runOnUiThread(new Runnable() {

						@Override
						public final void run() {
							try {
								playlist.removeTrack(track);
								notifyDataSetChanged();
							} catch (Throwable ne) {
								ne.printStackTrace();
							}
						}
					});

				}
			});

			taskUnfav.deleteVideo(track);

		}

	}

	@Override
	public final void onChanged() {
		// Row animation state is cleared before the base class handles the data change.
		animatingLayouts.removeAllElements();
		super.onChanged();
	}
}
