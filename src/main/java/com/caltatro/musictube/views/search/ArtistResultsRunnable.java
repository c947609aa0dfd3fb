/*
 * Runs on the UI thread with an artist search result: it hides the owning screen's progress
 * indicator, then passes the artists to that screen's showItems.
 */
package com.caltatro.musictube.views.search;

import com.caltatro.musictube.data.Artist;

import java.util.Vector;

final class ArtistResultsRunnable implements Runnable
{
	final ArtistSearchCallback callback;
	private final Object result;

	ArtistResultsRunnable(ArtistSearchCallback callback, Object result)
	{
		this.callback = callback;
		this.result = result;
	}

	public final void run()
	{
		callback.outer.hideProgress();
		// This is an unchecked cast, so the result must be a Vector of Artist; showItems reads its
		// size.
		Vector<Artist> items = (Vector<Artist>) result;
		callback.outer.showItems(items);
	}
}
