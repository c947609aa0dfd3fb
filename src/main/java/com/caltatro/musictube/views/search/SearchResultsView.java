/*
 * Loads track results page by page through YouTubeLoader into a TrackSource, which a SongListView
 * displays. A trailing null in the track list marks that another page exists. When the list raises
 * event 1002 while that placeholder is last, loadMore fetches the next page from the URL kept in
 * query. The loading flag keeps only one request in flight, and each page is appended on the UI
 * thread.
 */
package com.caltatro.musictube.views.search;

import android.content.Context;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.ContentContainer;
import com.caltatro.musictube.views.SongListView;

import app.codec.DownloadListener;

import java.util.Vector;

public final class SearchResultsView extends ContentContainer
{
	TrackSource resultList;
	String query = null;
	String channelId;
	String date;
	String filter;
	String order;
	boolean isKeywordSearch;
	boolean loading = false;
	SongListView resultsView;
	
	public boolean isRefreshable()
	{
		return false;
	}

	/**
	 * Handles list events: event 1002 starts paging when query still holds a next page URL and a
	 * placeholder ends the list; every other event is passed to the root view.
	 */
	private final class DownloadListenerImpl
		implements DownloadListener
	{

		public final void onEvent(Object caller, int eventId, int param, Object data)
		{
			if (eventId == 1002)
			{
				if (query != null && resultList.tracks.lastElement() == null)
					loadMore();
			}
			else
				MainActivity.getInstance().rootView.onEvent(caller, eventId, param, data);
		}
	}


	/**
	 * Keyword form: loadVideosPage loads query directly as the first page URL.
	 */
	public SearchResultsView(Context context, String query)
	{
		super(context, null);
		this.query = null;
		this.query = query;
		this.isKeywordSearch = true;
		DownloadListener listener = new DownloadListenerImpl();
		resultList = new TrackSource(4, "Search");
		resultsView = new SongListView(context, resultList, listener);
		setContent(resultsView);
		init();
	}

	/**
	 * Channel form: isKeywordSearch stays false, so the first page comes from searchVideos with
	 * query still null.
	 */
	public SearchResultsView(Context context, String channelId, String filter)
	{
		super(context, null);
		this.channelId = channelId;
		this.filter = filter;
		this.query = null;
		DownloadListener listener = new DownloadListenerImpl();
		resultList = new TrackSource(4, "Search");
		resultsView = new SongListView(context, resultList, listener);
		setContent(resultsView);
		init();
	}

	private void init()
	{
		showProgress();
		loadMore();
	}	
	final void loadMore()
	{
		// Calls made while a request is in flight are dropped; both callbacks clear the flag.
		if (!loading)
		{
			YouTubeLoader.Callback callback = new YouTubeLoader.Callback()
			{
				public final void onResult(final Object result, int requestId, final Object txt)
				{
					loading = false;
					MainActivity.getInstance().runOnUiThread(new Runnable()
						{
							public final void run()
							{
								hideProgress();
								Vector<Track> items = (Vector) txt;
								YouTubeLoader loader = (YouTubeLoader) result;
								// Keeping nextPageUrl makes the next loadMore fetch the following
								// page; once it is null, the 1002 handler stops paging.
								query = loader.nextPageUrl;
								appendResults(loader, items);
							}
						});
				}

				public final void onError(Object obj, String error)
				{
					loading = false;
					hideProgress();
				}
			};
			YouTubeLoader loader = new YouTubeLoader(callback);
			loading = true;
			if (isKeywordSearch)
			{
				loader.loadVideosPage(query);
			}
			else
			{
				loader.searchVideos(channelId, order, filter, date, query);
			}
		}
	}
	final void appendResults(YouTubeLoader loader, Vector<Track> list)
	{
		try
		{
			// An empty page returns early and leaves any trailing placeholder where it is.
			if (list.size() <= 0)
				return;
			// Tracks [a, b, null] plus a page [c, d] with a next URL become [a, b, c, d, null];
			// without a next URL they become [a, b, c, d].
			if (resultList.tracks.size() > 0 && resultList.tracks.lastElement() == null)
				resultList.tracks.removeElementAt(resultList.tracks.size() - 1);
			resultList.tracks.addAll(list);

			if (loader.nextPageUrl != null)
				resultList.tracks.add(null);

			resultsView.reloadAdapter();
		}
		catch (Throwable ex)
		{
			// Errors are printed and not rethrown.
			ex.printStackTrace();
		}
	}
}
