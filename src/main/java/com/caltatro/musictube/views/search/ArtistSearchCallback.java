package com.caltatro.musictube.views.search;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.MusicSearcher;

/**
 * Receives artist search results off the UI thread and hands them to SearchScreen.
 */
final class ArtistSearchCallback implements MusicSearcher.ResultListener
{
	final SearchScreen outer;

	ArtistSearchCallback(SearchScreen screen)
	{
		this.outer = screen;
	}

	public final void onResult(Object result)
	{
		MainActivity.getInstance().runOnUiThread(new ArtistResultsRunnable(this, result));
	}

	public final void onError(String message)
	{
		// On error only the progress indicator is hidden; existing results stay.
		outer.clearOnUiThread();
	}
}
