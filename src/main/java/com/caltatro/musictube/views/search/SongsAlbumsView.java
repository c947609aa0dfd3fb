/*
 * Lists artists and, when one is tapped, opens an ArtistSongsAlbumsTabs page for it through the
 * SearchScreen navigator, titled with the artist's name. The constructor hides the navigator's
 * second spinner. isRefreshable acts only while tabIndex is TAB_ALBUMS: if the detail view has
 * nothing of its own to step back from, it restores the artist list, the menu and the spinner
 * state and reports true.
 */
package com.caltatro.musictube.views.search;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Artist;
import com.caltatro.musictube.views.ContentContainer;

import java.util.Vector;

public final class SongsAlbumsView extends ContentContainer {

	final int TAB_SONGS = 0;
	final int TAB_ALBUMS = 1;

	final String[] tabNames = new String[] { "Songs", "Albums" };

	Vector<Artist> songs;
	String currentTab = tabNames[0];
	SearchScreen navigator;
	ListView listView;
	ContentContainer detailView;
	int tabIndex = TAB_SONGS;
	Artist selected;

	public SongsAlbumsView(Context context, Vector<Artist> songs, SearchScreen navigator) {
		super(context, null);

		this.navigator = navigator;
		this.songs = songs;

		ListView c = new ListView(context);
		// The adapter copies this vector, so the two hold the same order as of construction.
		c.setAdapter(new ArtistAdapter(songs));
		this.setContent(c);
		this.listView = c;

		this.navigator.setSecondSpinnerVisible(false);

		c.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The id equals the position in the ArtistAdapter, so it indexes this vector in
				// the same order.
				Artist artist = (Artist) songs.elementAt((int) id);
				selected = artist;

				showDetail(artist);
			}
		});

	}

	final void showDetail(Artist selected) {

		ContentContainer c = new ArtistSongsAlbumsTabs(MainActivity.getInstance(), selected);
		detailView = c;
		this.navigator.openPage(c, selected.artistName);

	}

	public final boolean isRefreshable() {

		if (tabIndex == TAB_ALBUMS) {

			// The detail view gets the first chance to handle the step back; this view returns to
			// its list only when the detail view declines.
			if (!detailView.isRefreshable()) {

				tabIndex = TAB_SONGS;

				MainActivity.getInstance().setMenuVisible(true);
				navigator.setSecondSpinnerVisible(false);

				this.clearContent();
				this.setContent(listView);
				return true;

			}

		}

		return false;
	}

}
