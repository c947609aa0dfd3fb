/*
 * Hosts the search UI. A type spinner and a time spinner drive search, which puts a result view
 * for the chosen type into listContainer, while openPage and goBack keep a stack of detail pages
 * in workingFrame, each with its action bar title. The constructor stores itself in the static
 * current, which click handlers use to open pages. Artist searches return later through
 * ArtistSearchCallback to showItems; every other type hands loading to its result view.
 * pageHistory and pageHistoryTitles are parallel stacks of equal length, pushed in openPage and
 * popped in goBack.
 */
package com.caltatro.musictube.views.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.codec.DownloadListener;
import app.codec.Logger;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Artist;
import com.caltatro.musictube.data.MusicSearcher;
import com.caltatro.musictube.views.ContentContainer;

import java.util.Vector;

@SuppressLint("NewApi")
public final class SearchScreen extends ContentContainer implements DownloadListener
{
	final String songsType = "Songs";
	final String albumsType = "Albums";
	final String artistsType = "Artists";
	final String channelsType = "Channels";
	final String playlistsType = "Playlists";
	final String videosType = "Videos";
	
	final String songsLabel = "Songs";
	final String albumsLabel = "Albums";
	final String allTimeLabel = "All time";
	final String todayLabel = "Today";
	final String thisWeekLabel = "This week";
	final String thisMonthLabel = "This month";
		
	/**
	 * Rows hold the labels for sort order, time range and duration; sortValues holds the request
	 * value at the same row and column.
	 */
	String[][] sortOptions = new String[][]
	{
		{"Relevance", "Publish Date", "View Count", "Rating"}, 
		{allTimeLabel, todayLabel, thisWeekLabel, thisMonthLabel}, 
		{"All", "< 4 minutes", "4 ~ 20 minutes", "> 20 minutes"},
	};

	String[][] sortValues = new String[][]
	{
		{"relevance", "published", "viewCount", "rating"},
		{"all_time", "today", "this_week", "this_month"},
		{"", "short", "medium", "long"},
	};
	

	/**
	 * Starts on Videos, the only type that shows the time spinner, which matches the constructor
	 * making opt2 visible.
	 */
	String searchType = "Videos";
	String timeFilter = allTimeLabel;
	String musicType = songsLabel;
	
	DownloadListener listener;
	
	View currentPage;
	String currentTitle;
	/**
	 * Index i of pageHistoryTitles is the title of the page at index i of pageHistory.
	 */
	Vector<View> pageHistory = new Vector<View>();
	Vector<String> pageHistoryTitles = new Vector<String>();
	
	ViewGroup rootLayout;
	ViewGroup workingFrame;
	ViewGroup listContainer;

	ContentContainer currentResults;

	String query;
	
	public SearchScreen(Context context, DownloadListener listener)
	{
		super(context, null);
		// Set first, so SongClickHandler, AlbumClickHandler and the tab views can reach this
		// screen through SearchScreen.current.
		current = this;
		
		this.listener = listener;
		
		setBackgroundColor(0xffffffff);
		setClickable(true);
		
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		rootLayout = (LinearLayout) inflater.inflate(R.layout.view_search, null);
		setContent(rootLayout);
		
		workingFrame = (ViewGroup) rootLayout.findViewById(R.id.search_working_frame);
		
		listContainer = (ViewGroup) findViewById(R.id.search_list_container);
		
		currentPage = findViewById(R.id.search_working_home_frame);
		
		// An entry's index here is the spinner position that onItemSelected reads back.
		String[] types = new String[] {videosType, channelsType, playlistsType, songsType, albumsType, artistsType};
		AdapterView.OnItemSelectedListener typeListener = new AdapterView.OnItemSelectedListener()
		{
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					searchType = types[position];
					
					// Only Videos rebuilds and shows the time spinner; every other type hides it.
					if (searchType.compareTo(songsType) == 0 || 
						searchType.compareTo(albumsType) == 0 ||
						searchType.compareTo(artistsType) == 0 ||
						searchType.compareTo(playlistsType) == 0 ||
						searchType.compareTo(channelsType) == 0)
					{
						setSecondSpinnerVisible(false);
					}
					else
					{
						setupTimeSpinner();
						setSecondSpinnerVisible(true);
					}
					// search ignores a null or empty query, so changing the type before any search
					// loads nothing.
					search(query);
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			public final void onNothingSelected(AdapterView<?> parent)
			{
			}
		};
		setupSpinner(R.id.search_spinner_opt1, types, searchType, typeListener);
		
		Spinner opt2 = (Spinner) findViewById(R.id.search_spinner_opt2);
		opt2.setVisibility(VISIBLE);
		
		setupTimeSpinner();
	}
	private void setupSpinner(int id, String[] values, String selectedValue, AdapterView.OnItemSelectedListener onChange)
	{
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getInstance(), android.R.layout.simple_spinner_dropdown_item, values);
		// The returned position goes to setSelection, so the spinner opens on selectedValue.
		int pos = Logger.xOfIn(selectedValue, values);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(onChange);
		spinner.setSelection(pos);
	}

	public final void setSecondSpinnerVisible(boolean value)
	{
		// Looked up on the home page, which holds the spinners even while another page is open
		// and a late result arrives.
		Spinner opt2 = (Spinner) ((View) listContainer.getParent()).findViewById(R.id.search_spinner_opt2);
		// INVISIBLE keeps the spinner's space in the layout.
		opt2.setVisibility(value ? VISIBLE : INVISIBLE);
	}
	final void setupTimeSpinner()
	{
		// Rebuilt on every call, with a fresh listener whose firstSelection starts false.
		final String[] timeLabels = new String[] {allTimeLabel, todayLabel, thisWeekLabel, thisMonthLabel};
		AdapterView.OnItemSelectedListener timeListener = new AdapterView.OnItemSelectedListener()
		{
			// The first callback comes from the selection made in setupSpinner, not from the user,
			// so it is skipped instead of rerunning the current search.
			boolean firstSelection = false;
			
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// don't respond to the first onItemSelected
					if (!firstSelection)
					{
						firstSelection = true;
						return;
					}
					timeFilter = timeLabels[position];
					search(query);
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			public final void onNothingSelected(AdapterView<?> parent)
			{
			}
		};
		setupSpinner(R.id.search_spinner_opt2, timeLabels, timeFilter, timeListener);
	}
	public static SearchScreen current;
	/**
	 * Records the query and replaces listContainer's contents with a view for searchType;
	 * exceptions are printed and not rethrown.
	 */
	public final void search(String newQuery)
	{
		if (newQuery == null || newQuery.length() == 0)
			return;
		try
		{
			query = newQuery;
			MainActivity.getInstance().getActionBar().setDisplayHomeAsUpEnabled(true);
			// Songs clears the container before building its list; the other immediate branches
			// build their view first.
			if (searchType.compareTo(songsType) == 0)
			{
				listContainer.removeAllViews();
				ContentContainer.ResultCallback cb = new SongClickHandler(this);
				SongListView list = new SongListView(MainActivity.getInstance(), newQuery, false, cb);
				listContainer.addView(list);
				currentResults = list;
			}
			else if (searchType.compareTo(albumsType) == 0)
			{
				ContentContainer.ResultCallback cb = new AlbumClickHandler(this);
				SearchResultView results = new SearchResultView(MainActivity.getInstance(), newQuery, false, cb);	
				listContainer.removeAllViews();
				listContainer.addView(results);
				currentResults = results;
			}
			else if (searchType.compareTo(artistsType) == 0)
			{
				// Results arrive later through ArtistSearchCallback, which hides the progress
				// indicator and calls showItems on the UI thread; currentResults keeps its old
				// value until then. On an error, only the progress indicator is hidden.
				showProgress();
				MusicSearcher.ResultListener cb = new ArtistSearchCallback(this);
				MusicSearcher searcher = new MusicSearcher(cb);
				searcher.searchArtists(newQuery);
			}
			else if (searchType.compareTo(channelsType) == 0)
			{
				ArtistListView results = new ArtistListView(MainActivity.getInstance(), newQuery, null);	
				listContainer.removeAllViews();
				listContainer.addView(results);
				currentResults = results;
			}
			else if (searchType.compareTo(playlistsType) == 0)
			{
				// Maps the time label to its request value, for example "This week" to
				// "this_week".
				String filter = getTimeParam(timeFilter);
				PlaylistListView results = new PlaylistListView(MainActivity.getInstance(), newQuery, filter, null);	
				listContainer.removeAllViews();
				listContainer.addView(results);
				currentResults = results;
			}
			else
			{
				String filter = getTimeParam(timeFilter);
				// The three-argument form stores newQuery as channelId, so videos are loaded
				// through searchVideos with the time filter.
				SearchResultsView results = new SearchResultsView(MainActivity.getInstance(), newQuery, filter);	
				listContainer.removeAllViews();
				listContainer.addView(results);
				currentResults = results;
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Can be called from any thread; the progress indicator is hidden on the UI thread.
	 */
	final void clearOnUiThread()
	{
		MainActivity.getInstance().runOnUiThread(new Runnable(){
			public final void run()
			{
				hideProgress();
			}});
	}
	final void showItems(Vector<Artist> artists)
	{
		SongsAlbumsView sav = new SongsAlbumsView(MainActivity.getInstance(), artists, this);
		listContainer.removeAllViews();
		listContainer.addView(sav);
		currentResults = sav;
		// An empty list shows "No result found." in the new view.
		sav.showNoResult(artists.size() == 0, "No result found.");
	}
	public final void onEvent(Object sender, int event, int value, Object data)
	{
		listener.onEvent(sender, event, value, data);
	}
	/**
	 * Searches row 1 of sortOptions from the start: "Today" returns "today", and a null or unknown
	 * label returns null.
	 */
	private String getTimeParam(String text)
	{	
		String timeFilter = null;
		if (text != null)
		{
			for (int i = 0; i < sortOptions[1].length; i++)
				if (sortOptions[1][i].compareTo(text) == 0)
				{
					timeFilter = sortValues[1][i];
					break;
				}
		}
		return timeFilter;
	}
	/**
	 * This is not a pure query. If the current page cannot refresh but history exists, it pops a
	 * page through goBack and returns true; otherwise it reports whether the current results can
	 * refresh.
	 */
	public final boolean isRefreshable()
	{
		if (currentPage != null && currentPage instanceof ContentContainer && ((ContentContainer) currentPage).isRefreshable())
			return true;
		if (pageHistory.size() > 0)
		{
			goBack();
			return true;
		}
		return currentResults != null && currentResults.isRefreshable();
	}
	
	/**
	 * Pushes the current page and its title, if there is one, then shows view as the only child of
	 * workingFrame.
	 */
	public final void openPage(View view, String title)
	{
		if (currentPage != null)
		{
			pageHistory.add(currentPage);
			pageHistoryTitles.add(currentTitle);
		}
		currentPage = view;
		currentTitle = title;
		view = currentPage;

		workingFrame.removeAllViews();
		workingFrame.addView(view);
		view.requestFocus();
	
		// If a descendant with id 2003 exists, it is cast to ContentContainer and asked to
		// relayout.
		if (currentPage.findViewById(2003) != null)
			((ContentContainer) currentPage.findViewById(2003)).relayoutContent();
		
		// The menu shows only at the root, when no pages are stacked.
		if (pageHistory.size() == 0)
			MainActivity.getInstance().setMenuVisible(true);
		else
			MainActivity.getInstance().setMenuVisible(false);
		
		// A null or empty title clears the bar title and calls focusSearch.
		if (title != null && title.length() > 0)
			MainActivity.getInstance().setActionBarTitle(title);
		else
		{
			MainActivity.getInstance().getActionBar().setTitle(null);
			MainActivity.getInstance().focusSearch();
		}
		MainActivity.getInstance().setHomeUpEnabled(true);
	}
	private boolean goBack()
	{
		if (pageHistory.size() > 0)
		{
			View view = pageHistory.lastElement();
			String title = pageHistoryTitles.lastElement();
			
			pageHistory.removeElementAt(pageHistory.size() - 1);
			pageHistoryTitles.removeElementAt(pageHistoryTitles.size() - 1);
			
			// Cleared so openPage does not push the page being left back onto the stack. Example:
			// history [home] with page A showing pops home, leaves history empty, and shows home
			// with the menu visible.
			currentPage = null;
			currentTitle = null;
			
			openPage(view, title);
			return true;
		}
		return false;
	}
	public final boolean backPressed()
	{
		// If wasRecentlyActive returns true, goBack is not called and true is returned; false
		// means there was no page to pop.
		return MainActivity.getInstance().wasRecentlyActive() || goBack();
	}
	public final void refreshAd()
	{
		try
		{
			// Makes search_ad_frame the parent of the root view's ad loader; errors are printed
			// and ignored.
			FrameLayout c = (FrameLayout) findViewById(R.id.search_ad_frame);
			MainActivity.getInstance().rootView.getAdLoader().setParent(c);
			forceLayout();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
}
