/*
 * Shows an artist in two tabs, Songs and Albums, and builds each tab's view only when it is
 * needed, from the artist's id. Tab indicators are fixed at 44 dp, for example 88 px at density
 * 2.0. Clicking a song opens a search for it, and clicking an album opens its playlist; both open
 * as new pages on SearchScreen.current.
 */
package com.caltatro.musictube.views.search;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Album;
import com.caltatro.musictube.data.Artist;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.ContentContainer;

public final class ArtistSongsAlbumsTabs extends ContentContainer implements TabHost.OnTabChangeListener, TabHost.TabContentFactory
{
	Artist artist;
	/**
	 * Always false, so when this is the current page, SearchScreen.isRefreshable moves on to its
	 * page history or its results.
	 */
	public boolean isRefreshable()
	{
		return false;
	}
	final String songsTab = "Songs";
	final String albumsTab = "Albums";

	public ArtistSongsAlbumsTabs(Context context, Artist artist)
	{
		super(context, null);
		// Assigned before any tab is added, because adding the first tab can ask the factory for
		// its content straight away.
		this.artist = artist;
		TabHost tabs = (TabHost) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.view_1artist_tabs, null);
        // An inflated TabHost that is not hosted by a TabActivity needs setup() before addTab.
        tabs.setup();
        
        setContent(tabs);
        String[] tabTypes = {songsTab, albumsTab};

        // add tabs
        for (int i = 0; i < tabTypes.length; i++ )
        {
        	String tab = tabTypes[i];
        	String title = tabTypes[i];
	    	TabHost.TabSpec spec = tabs.newTabSpec(tab);
	        // This object is the content factory, so createTabContent builds each tab's view,
	        // keyed by the tab's tag.
	        spec.setContent(this);
	        MainActivity.getInstance().setTabIndicator(spec, title);
	        tabs.addTab(spec);
        }
        
        // tab height
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++)
			tabs.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (44 * getResources().getDisplayMetrics().density);
	}
	public final void onTabChanged(String tabName)
	{
		if (tabName.compareTo(songsTab) == 0)
		{
		}
		else
		{
		}
	}

	public final View createTabContent(String tabName)
	{
		// Any tag other than "Songs" gets the album results view.
		if (tabName.compareTo(songsTab) == 0)
		{
			return new SongListView(MainActivity.getInstance(), artist.artistId, true, songClickListener);
		}
		else
		{
			return new SearchResultView(MainActivity.getInstance(), artist.artistId, true, albumClickListener);
		}
	}
	ContentContainer.ResultCallback songClickListener = new ContentContainer.ResultCallback()
	{
		public final void accept(Object object)
		{
			Track track = (Track) object;
			// Quotes the title and appends the artist: trackName Song A and artistName Band B give
			// "Song A" Band B.
			String songQuery = "\"" + track.trackName + "\" " + track.artistName;
			// The three-argument constructor stores this string as channelId, so it is searched
			// through searchVideos with a null filter.
			SearchResultsView view = new SearchResultsView(MainActivity.getInstance(), songQuery, null);
			
			SearchScreen.current.openPage(view, track.trackName);
		}
	};
	ContentContainer.ResultCallback albumClickListener = new ContentContainer.ResultCallback()
	{
		public final void accept(Object object)
		{
			Album album = (Album) object;
			PlaylistView view = new PlaylistView(MainActivity.getInstance(), album);	
			
			SearchScreen.current.openPage(view, album.sourceName);
		}
	};
}
