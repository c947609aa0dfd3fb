/*
 * Runs one album search and lists the results, handing a tapped album to the caller's callback.
 * The list's PlaylistAdapter shares the playlists vector, so results are copied into it on the UI
 * thread and the adapter notified. A no-result message shows when the vector ends up empty.
 * artistSearch picks lookupAlbums, otherwise searchAlbums; the search starts only at the end of
 * the constructor, after the listener and click handler are ready.
 */
package com.caltatro.musictube.views.search;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Album;
import com.caltatro.musictube.data.MusicSearcher;
import com.caltatro.musictube.views.ContentContainer;

import java.util.Vector;

public final class SearchResultView extends ContentContainer {

	Vector<Album> playlists = new Vector<Album>();
	ListView listView;
	String query;
	boolean artistSearch;
	ResultCallback callback;

	public SearchResultView(Context context, String query, boolean artistSearch, ContentContainer.ResultCallback callback) {
		super(context, null);

		this.callback = callback;
		this.query = query;
		this.artistSearch = artistSearch;

		ListView c = new ListView(context);
		c.setAdapter(new PlaylistAdapter(playlists));
		this.listView = c;
		this.setContent(c);

		c.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {

					// The id equals the position, so it indexes the shared vector directly.
					Album p = (Album) playlists.elementAt((int) id);
					if (callback != null) {

						// With a null callback, taps do nothing.
						callback.accept(p);
					}

				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

		this.showProgress();
		this.clearNoResult();

		MusicSearcher searcher = new MusicSearcher(new MusicSearcher.ResultListener() {

			public final void onResult(final Object result) {

				MainActivity.getInstance().runOnUiThread(new Runnable() {

					public final void run() {
						try {

							hideProgress();
							Vector<Album> list = (Vector<Album>) result;
							// Cleared before adding, so a result replaces the list rather than
							// extending it.
							playlists.removeAllElements();
							playlists.addAll(list);
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

							showNoResult(playlists.size() == 0, "No result found.");

						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			}

			public final void onError(final String err) {

				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public final void run() {
						hideProgress();
						// An error hides progress and shows the message as a toast; the list keeps
						// its previous contents.
						MainActivity.getInstance().showToast(err);
					}
				});
			}
		});

		if (this.artistSearch) {
			searcher.lookupAlbums(this.query);
		} else {
			searcher.searchAlbums(this.query);
		}
	}

	/**
	 * Always false: this view has no inner state to step back from.
	 */
	public final boolean isRefreshable() {
		return false;
	}

}
