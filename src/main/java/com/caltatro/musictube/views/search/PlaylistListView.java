package com.caltatro.musictube.views.search;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.codec.DownloadListener;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.ListEntry;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.ContentContainer;
import com.caltatro.musictube.views.adapters.PlaylistContentView;

import java.util.Vector;

/**
 * YouTube playlists: paged search results for a query, or the playlists of one channel. A trailing
 * null marks that another page can be loaded; a tap opens the playlist's videos as a page of the
 * search screen.
 */
public final class PlaylistListView extends ContentContainer implements YouTubeLoader.Callback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	/**
	 * A page holding PAGE_SIZE or more playlists counts as full and gets a null marker, but only
	 * in query mode.
	 */
	static final int PAGE_SIZE = 20;

	Vector<ListEntry> playlists = new Vector<ListEntry>();
	PlayListAdapter adapter;
	ListView listView;
	/**
	 * Null when listing a channel's playlists. That disables paging and the load-more marker.
	 */
	String query;
	String timeFilter;
	DownloadListener listener;
	boolean loading = false;

	public PlaylistListView(Context context, String query, String timeFilter, DownloadListener listener)
	{
		this(context, listener);
		this.query = query;
		this.timeFilter = timeFilter;
		loadMore();
	}

	public PlaylistListView(Context context, String channelId, DownloadListener listener)
	{
		this(context, listener);
		// Marks the single channel request as in flight. loadMore never runs here anyway, because
		// query is null.
		loading = true;
		new YouTubeLoader(this).loadUserPlaylists(channelId);
	}

	private PlaylistListView(Context context, DownloadListener listener)
	{
		super(context, null);
		// Taps in an opened playlist go to the main window, which plays the video.
		this.listener = listener != null ? listener : MainActivity.getInstance().rootView;
		adapter = new PlayListAdapter(playlists);
		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		setContent(listView);
		showProgress();
	}

	final void loadMore()
	{
		// A null query means channel mode, so a channel's playlists are never fetched past the
		// first answer.
		if (loading || query == null)
			return;
		loading = true;
		adapter.setLoadMoreText("loading...");
		// Start index is 1-based and skips the trailing null marker.
		int start = playlists.size() > 0 && playlists.lastElement() == null ? playlists.size() : playlists.size() + 1;
		// For example, 20 playlists plus the marker give size 21, so the next page starts at 21.
		new YouTubeLoader(this).searchPlaylists(query, timeFilter, start, PAGE_SIZE);
	}

	public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The id equals the position (PlayListAdapter.getItemId), so it indexes playlists
		// directly. A null entry is the load-more row.
		ListEntry list = playlists.elementAt((int) id);
		if (list == null)
			loadMore();
		else
			SearchScreen.current.openPage(new PlaylistContentView(MainActivity.getInstance(), list, listener), list.title);
	}

	public final void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// The next page loads only once scrolling stops with the marker row as the last visible
		// row.
		if (scrollState == SCROLL_STATE_IDLE && playlists.size() > 0 && playlists.lastElement() == null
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
				Vector<ListEntry> list = (Vector<ListEntry>) result;
				// The old marker is removed so at most one null stays, always at the end.
				if (playlists.size() > 0 && playlists.lastElement() == null)
					playlists.removeElementAt(playlists.size() - 1);
				playlists.addAll(list);
				// Channel lists never get a marker, even when full.
				if (query != null && list.size() >= PAGE_SIZE)
					playlists.add(null);
				adapter.notifyDataSetChanged();
				showNoResult(playlists.size() == 0, "No result found.");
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
