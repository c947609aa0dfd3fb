package com.caltatro.musictube.views.search;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.MusicSearcher;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.ContentContainer;

import java.util.Vector;

/**
 * Song results of a music search, or the songs looked up for an artist id; a tap hands the song
 * to the callback.
 */
public final class SongListView extends ContentContainer {

	Vector<Track> songs = new Vector<Track>();
	ListView listView;
	ResultCallback callback;

	public SongListView(Context context, String query, boolean lookup, ContentContainer.ResultCallback callback) {
		super(context, null);

		// May be null, in which case a tap does nothing.
		this.callback = callback;

		ListView c = new ListView(context);
		c.setAdapter(new SongAdapter(songs));
		this.listView = c;
		this.setContent(c);

		c.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					Track t = songs.elementAt((int) id);
					if (SongListView.this.callback != null) {
						// A failure in the lookup or the callback is only logged.
						SongListView.this.callback.accept(t);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

		this.showProgress();
		// Clears any earlier no-result message while the new request runs.
		this.clearNoResult();

		MusicSearcher searcher = new MusicSearcher(new MusicSearcher.ResultListener() {

			public final void onResult(final Object result) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public final void run() {
						try {
							hideProgress();
							// The list is replaced, not appended to, because each view holds a
							// single answer.
							songs.removeAllElements();
							songs.addAll((Vector<Track>) result);
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
							showNoResult(songs.size() == 0, "No result found.");
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			}

			public final void onError(final String err) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public final void run() {
						// The earlier list stays, and no no-result message is shown.
						hideProgress();
						MainActivity.getInstance().showToast(err);
					}
				});
			}
		});

		// When lookup is true, query holds an artist id rather than search text.
		if (lookup) {
			searcher.lookupSongs(query);
		} else {
			searcher.searchSongs(query);
		}
	}
}
