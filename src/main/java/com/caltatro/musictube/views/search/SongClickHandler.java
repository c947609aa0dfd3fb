/*
 * Turns a clicked song result into a new page on SearchScreen.current: a SearchResultsView for the
 * quoted track name followed by the artist, titled with the track name.
 */
package com.caltatro.musictube.views.search;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.ContentContainer;

final class SongClickHandler implements ContentContainer.ResultCallback
{
	final SearchScreen outer;

	SongClickHandler(SearchScreen screen)
	{
		this.outer = screen;
	}

	public final void accept(Object object)
	{
		Track track = (Track) object;
		// trackName Song A and artistName Band B give "Song A" Band B.
		String songQuery = "\"" + track.trackName + "\" " + track.artistName;
		// The three-argument constructor stores this string as channelId, so it is searched
		// through searchVideos.
		SearchResultsView view = new SearchResultsView(MainActivity.getInstance(), songQuery, null);
		
		SearchScreen.current.openPage(view, track.trackName);
	}
}
