/*
 * Shows one album's tracks under an album header and opens a search page for a track when it is
 * tapped. The constructor installs a list backed by a PlaylistDetailAdapter over the album, shows
 * progress and asks MusicSearcher for the tracks of the album's collection id. On a result, the
 * listener hides progress and, on the UI thread, replaces the contents of the album's track vector
 * and notifies the adapter, which reads that same album. isRefreshable restores the track list
 * when the view is in the busy state.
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
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.ContentContainer;

import java.util.Vector;

public final class PlaylistView extends ContentContainer {

	SearchResultsView adapter;
	ListView listView;
	Album playlist;

	/**
	 * Two states; isRefreshable acts only in the busy one.
	 */
	final int stateIdle = 1;
	final int stateBusy = 2;

	int state = stateIdle;

	public PlaylistView(Context context, Album playlist) {
		super(context, null);

		this.playlist = playlist;

		ListView c = new ListView(MainActivity.getInstance());

		c.setAdapter(new PlaylistDetailAdapter(playlist));
		this.clearContent();
		this.setContent(c);

		c.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Ids equal positions, and position 0 is the album header, so id 0 is ignored.
				if ((id - 1) < 0) {
					return;
				}

				// For example, id 3 maps to track 2; ids past the track count are ignored.
				if ((id - 1) < PlaylistView.this.playlist.tracks.size()) {
					Track song = (Track) PlaylistView.this.playlist.tracks.elementAt((int) (id - 1));

					PlaylistView.showSongDialog(song);
				}
			}
		});

		this.listView = c;

		this.state = stateIdle;
		this.showProgress();

		MusicSearcher searcher = new MusicSearcher(new MusicSearcher.ResultListener() {

			public final void onResult(Object result) {

				hideProgress2();

				MainActivity.getInstance().runOnUiThread(new Runnable() {

					public final void run() {
						try {

							Vector<Track> songs = (Vector<Track>) result;

							// A missing vector is created so the copy below has a target. Existing
							// contents are cleared first, so a repeated result replaces the tracks
							// instead of adding to them.
							if (PlaylistView.this.playlist.tracks == null) {
								PlaylistView.this.playlist.tracks = new Vector<Track>();
							}

							PlaylistView.this.playlist.tracks.removeAllElements();
							PlaylistView.this.playlist.tracks.addAll(songs);

							((BaseAdapter)PlaylistView.this.listView.getAdapter()).notifyDataSetChanged();

						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			}

			public final void onError(String err) {
				hideProgress2();
			}
		});

		searcher.lookupTracks(this.playlist.collectionId);
	}

	/**
	 * Posts hideProgress to the UI thread, so callers on any thread can use it; failures are
	 * ignored.
	 */
	final void hideProgress2() {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public final void run() {
				try {
					PlaylistView.this.hideProgress();
				} catch (Throwable t) {

				}
			}
		});
	}

	/**
	 * In the idle state it reports nothing to refresh. In the busy state it switches back to the
	 * track list, drops the results adapter and reports true.
	 */
	public final boolean isRefreshable() {

		if (this.state == stateIdle) {
			return false;
		}

		if (this.state == stateBusy) {

			// back to title mode
			this.state = stateIdle;
			this.clearContent();
			this.setContent(this.listView);
			this.adapter = null;
			return true;
		}

		return false;

	}

	static void showSongDialog(Track song) {

		// For example, a track "Intro" by artist Band gives the title "Intro" Band; the page
		// itself is labelled with the track name alone.
		String title = "\"" + song.trackName + "\" " + song.artistName;

		SearchResultsView sdv = new SearchResultsView(MainActivity.getInstance(), title, null);
		
		SearchScreen.current.openPage(sdv, song.trackName);

	}

}
