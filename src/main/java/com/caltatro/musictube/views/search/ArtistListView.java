package com.caltatro.musictube.views.search;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.codec.DownloadListener;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Channel;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.ContentContainer;

import java.util.Vector;

/**
 * Paged channel search results; a trailing null marks that another page can be loaded. A tap opens
 * the channel's videos and playlists tabs as a page of the search screen.
 */
public final class ArtistListView extends ContentContainer implements YouTubeLoader.Callback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	/**
	 * A page holding PAGE_SIZE or more channels is taken to mean another page may follow, so a
	 * null marker is appended after it.
	 */
	static final int PAGE_SIZE = 20;

	Vector<Channel> channels = new Vector<Channel>();
	ChannelAdapter adapter;
	ListView listView;
	String query;
	/**
	 * Blocks a second request while one is in flight; onResult and onError both clear it.
	 */
	boolean loading = false;

	public ArtistListView(Context context, String query, DownloadListener listener)
	{
		super(context, null);
		this.query = query;
		adapter = new ChannelAdapter(channels);
		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		setContent(listView);
		showProgress();
		loadMore();
	}

	final void loadMore()
	{
		if (loading)
			return;
		loading = true;
		adapter.setLoadMoreText("loading...");
		// Start index is 1-based and skips the trailing null marker.
		int start = channels.size() > 0 && channels.lastElement() == null ? channels.size() : channels.size() + 1;
		// For example, 20 channels plus the marker give size 21, so the next page starts at 21.
		// With 5 channels and no marker, it starts at 6.
		new YouTubeLoader(this).searchChannels(query, start, PAGE_SIZE);
	}

	public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Channel ch = channels.elementAt((int) id);
		// The null entry is the load-more row, so tapping it fetches the next page instead of
		// opening a channel.
		if (ch == null)
			loadMore();
		else
			SearchScreen.current.openPage(new VideoPlaylistsTabs(MainActivity.getInstance(), ch), ch.title);
	}

	public final void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// The next page loads only once scrolling stops with the marker row as the last visible
		// row.
		if (scrollState == SCROLL_STATE_IDLE && channels.size() > 0 && channels.lastElement() == null
				&& listView.getLastVisiblePosition() == adapter.getCount() - 1)
			loadMore();
	}

	public final void onScroll(AbsListView view, int first, int visible, int total)
	{
	}

	// The loader calls back on its own thread.
	public final void onResult(Object sender, int count, final Object result)
	{
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			public final void run()
			{
				loading = false;
				hideProgress();
				Vector<Channel> list = (Vector<Channel>) result;
				// The old marker is dropped before appending so that at most one null stays,
				// always last. It is re-added only after a full page.
				if (channels.size() > 0 && channels.lastElement() == null)
					channels.removeElementAt(channels.size() - 1);
				channels.addAll(list);
				if (list.size() >= PAGE_SIZE)
					channels.add(null);
				adapter.notifyDataSetChanged();
				showNoResult(channels.size() == 0, "No result found.");
			}
		});
	}

	public final void onError(Object sender, final String msg)
	{
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			public final void run()
			{
				loading = false;
				hideProgress();
				// Puts the row text back so a tap on it can retry.
				adapter.setLoadMoreText("load more");
				MainActivity.getInstance().showToast(msg);
			}
		});
	}
}
