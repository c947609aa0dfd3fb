/*
 * Shows a channel in two tabs, Videos and Playlists, building each tab's view only when it is
 * needed: videos from the channel's feedUrl and playlists from its channelId. Tab indicators are
 * fixed at 44 dp.
 */
package com.caltatro.musictube.views.search;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Channel;
import com.caltatro.musictube.views.ContentContainer;

public final class VideoPlaylistsTabs extends ContentContainer implements TabHost.OnTabChangeListener, TabHost.TabContentFactory
{
	Channel artist;
	final String videosTab = "Videos";
	final String playlistsTab = "Playlists";

	public VideoPlaylistsTabs(Context context, Channel artist)
	{
		super(context, null);
		// Assigned before addTab, which can create the first tab's content straight away.
		this.artist = artist;
		TabHost tabs = (TabHost) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.view_1artist_tabs, null);
        tabs.setup();
        
        setContent(tabs);
        String[] tabTypes = {videosTab, playlistsTab};

        // add tabs
        for (int i = 0; i < tabTypes.length; i++ )
        {
        	String tab = tabTypes[i];
        	String title = tabTypes[i];
	    	TabHost.TabSpec spec = tabs.newTabSpec(tab);
	        // This object is the content factory, so createTabContent builds each tab's view from
	        // its tag.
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
	}

	public final View createTabContent(String tabName)
	{
		if (tabName.compareTo(videosTab) == 0)
		{
			// Uses the keyword form, so feedUrl is loaded directly as the first page URL.
			return new SearchResultsView(MainActivity.getInstance(), artist.feedUrl);
		}
		else
		{
			// Any tag other than "Videos" gets the channel's playlists.
			return new PlaylistListView(MainActivity.getInstance(), artist.channelId, null);
		}
	}
}
