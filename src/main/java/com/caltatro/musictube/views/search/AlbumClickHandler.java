/*
 * Opens a PlaylistView for a clicked album result as a new page on SearchScreen.current, with the
 * album's sourceName as the page title.
 */
package com.caltatro.musictube.views.search;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Album;
import com.caltatro.musictube.views.ContentContainer;

final class AlbumClickHandler implements ContentContainer.ResultCallback
{
	final SearchScreen outer;

	AlbumClickHandler(SearchScreen screen)
	{
		this.outer = screen;
	}

	public final void accept(Object object)
	{
		// The clicked object must be an Album, or this cast throws ClassCastException.
		Album album = (Album) object;
		PlaylistView view = new PlaylistView(MainActivity.getInstance(), album);	
		
		SearchScreen.current.openPage(view, album.sourceName);
	}
}
