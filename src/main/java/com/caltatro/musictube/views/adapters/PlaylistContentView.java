/*
 * Shows a playlist's tracks in a paged ListView whose LoadMoreAdapter reads playlist.tracks.
 * refresh clears the tracks and calls loadPage, whose loader callback stores the next page token
 * and appends the results on the UI thread. It also shows a "No Video" text when nothing came
 * back. Scrolling to the last row while idle loads the next page when a token exists and the list
 * ends in null, and loadingMore stops the scroll handler from starting a second load. A row tap
 * makes the playlist the play source and reports code 1230 to the parent, which also gets every
 * event this view does not handle.
 */
package com.caltatro.musictube.views.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.codec.DownloadListener;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.ListEntry;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.download.DownloadManager;
import com.caltatro.musictube.views.LoadingView;

import java.util.Vector;

public class PlaylistContentView extends FrameLayout
	implements OnItemClickListener, DownloadListener, Refreshable
{
	ListView listView;
	View emptyView;
	LoadingView loadingView;
	
	DownloadListener parent;
	
	ListEntry playlist;
	
	String nextPageToken;
	
	/**
	 * True from the start of loadPage until the loader reports a result or an error.
	 */
	boolean loadingMore = false;
	
	@SuppressWarnings("unchecked")
	public PlaylistContentView(Activity activity, ListEntry playlist, DownloadListener parent) 
	{
		super(activity);
		
		this.parent = parent;
		this.playlist = playlist;
		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		listView = new ListView(activity);
		
		LoadMoreAdapter adapter = new LoadMoreAdapter(activity, playlist, this);
		
		listView.setAdapter(adapter);
		
		addView(listView);
		
		listView.setOnScrollListener(new OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if(scrollState == SCROLL_STATE_IDLE) 
				{
					// is at bottom?
					if(listView.getLastVisiblePosition() == (listView.getAdapter().getCount() - 1))
					{
						if(!loadingMore) // load next page
						{
							if(nextPageToken != null)
							{
								// Only a trailing null element triggers the load; appendItems
								// removes that null before appending the new page.
								if(playlist.tracks.lastElement() == null)
								{
									// start new loading of next page
									loadPage(playlist);
									
									showLoadingMessage();
								}
							}
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
			}
		});
		
		// Starts the first page load as soon as the view is built.
		refresh();
		
		listView.setOnItemClickListener(this);
	}
	
	@SuppressWarnings("deprecation")
	final void showEmptyView()
	{
		// The TextView is built once and reused, and callers add it to the layout themselves.
		if(emptyView == null)
		{
			TextView view = new TextView(getContext());
			view.setText("No Video");
			view.setTextColor(Color.BLACK);
			view.setTextSize(16);
			view.setGravity(Gravity.CENTER);
			
			emptyView = view;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The row id is the adapter index and is stored on the track as its position in the play
		// source.
		int i = (int)id;
		
		Track item = (Track)listView.getAdapter().getItem(i);
		
		if(item != null)
		{
			item.index = i;
			
			AppContext.getInstance().setPlaySource(playlist.tracks, playlist, false);
			
			this.parent.onEvent(this, 1230, i, item);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onEvent(Object source, int code, int statusCode, Object result)
	{
		// Code 1401 only redraws the list and toggles the empty text; every other code goes to the
		// parent unchanged.
		if(code == 1401)
		{
			// update
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			
			// Removed before the size check so the empty view is never added twice.
			if(emptyView != null)
				removeView(emptyView);
			
			if(playlist.tracks.size() == 0) 
			{
				showEmptyView();
			
				addView(emptyView);
			}
		}
		else
			this.parent.onEvent(source, code, statusCode, result);
	}
	
	public final void showLoadingView()
	{
		// Guarded so that only one overlay is added.
		if(loadingView == null)
		{
			loadingView = new LoadingView(getContext());
			
			addView(loadingView);
		}
	}

	public final void hideLoadingView()
	{
		// Posted to the UI thread so the loader callback can call this.
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					removeView(loadingView);
					loadingView = null;
				}
				catch(Throwable e) { }
			}
		});
	}
	
	public final void removeEmptyView() 
	{
		if(emptyView != null) 
		{
			removeView(emptyView);
		}
	}
	
	protected void finalize()
		throws Throwable
	{
		Log.e("-", "ListViewPlaylistContent RELEASED");
		
		super.finalize();
	}
	
	protected void onVisibilityChanged(View changedView, int visibility) 
	{
		super.onVisibilityChanged(changedView, visibility);

		if(visibility == View.VISIBLE)
		{
			LoadMoreAdapter adapter = (LoadMoreAdapter)listView.getAdapter();
			
			if(MainActivity.getInstance().shouldShowInterstitial())
			{
				if(adapter instanceof DownloadManager.EntryListener) 
					AppContext.getInstance().downloadManager.setListener(adapter);
			}
			
			listView.invalidateViews(); // force adapter to rebind views...
		}
	}
	
	final void showLoadingMessage() {
		LoadMoreAdapter adapter = (LoadMoreAdapter)listView.getAdapter();
		adapter.setStatusText("Loading...");
	}
	
	@Override
	public final void refresh()
	{
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Clearing both the tracks and the token makes loadPage fetch the first page
					// again.
					playlist.tracks.removeAllElements();
					((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
					
					nextPageToken = null;
					
					removeEmptyView();
					showLoadingView();
					
					loadPage(playlist);
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	final void appendItems(final Vector<Track> result)
	{
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// remove last item if null
					if(playlist.tracks.size() > 0 && playlist.tracks.lastElement() == null) 
						playlist.tracks.removeElementAt(playlist.tracks.size() - 1);
					
					playlist.tracks.addAll(result);
					
					((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	final void loadPage(ListEntry entry)
	{
		loadingMore = true;
		
		YouTubeLoader loader = new YouTubeLoader(new YouTubeLoader.Callback()
		{
			public void onResult(Object source, int code, Object result)
			{
				loadingMore = false; // done with this
				
				hideLoadingView();
				
				// A null nextPageUrl after this page stops further loads triggered by scrolling.
				nextPageToken = ((YouTubeLoader)source).nextPageUrl;
				
				appendItems((Vector<Track>)result);

				// checkEmpty returns early when tracks is non-empty; otherwise it checks again on
				// the UI thread before showing the empty text.
				checkEmpty();
			}
			
			public void onError(Object source, String message)
			{
				loadingMore = false;
				
				// The previous nextPageToken is kept on error.
				hideLoadingView();
			}
		});
		
		loader.nextPageUrl = nextPageToken;
		// The loader reads the page URL from entry.overrideUrl; null means the first page (feedUrl).
		entry.overrideUrl = nextPageToken;
		
		loader.loadPlaylistVideos(entry);
	}
	
	final void checkEmpty()
	{
		if(playlist.tracks.size() > 0) return;
		
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if(playlist.tracks.size() == 0)
					{
						showEmptyView();
						
						// addView rejects a view that already has this parent, so the view is
						// removed before it is added.
						removeView(emptyView);
						addView(emptyView);
					}
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
}
