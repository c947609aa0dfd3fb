package com.caltatro.musictube.views.search;

import android.view.View;
import android.widget.SearchView;

import com.caltatro.musictube.MainWindowView;

/**
 * Joins the action bar search box to the main window: opening the box shows the search screen
 * (event 1300) and a submitted query is searched there (event 1301, acted on only while the
 * search screen is open).
 */
public final class SearchController implements SearchView.OnQueryTextListener, View.OnFocusChangeListener, View.OnClickListener
{
	// Static, because a new controller is built on every options menu rebuild.
	static String lastQuery;

	SearchView searchView;
	MainWindowView rootView;

	public SearchController(SearchView searchView, MainWindowView rootView)
	{
		this.searchView = searchView;
		this.rootView = rootView;
		searchView.setOnQueryTextListener(this);
		searchView.setOnQueryTextFocusChangeListener(this);
		searchView.setOnSearchClickListener(this);
	}

	/**
	 * Puts the last submitted query back into the box without submitting it.
	 */
	public final void restoreQuery()
	{
		if (lastQuery != null)
			searchView.setQuery(lastQuery, false);
	}

	public final boolean onQueryTextSubmit(String query)
	{
		lastQuery = query;
		rootView.onEvent(this, 1300, 0, null);
		rootView.onEvent(this, 1301, 0, query);
		searchView.clearFocus();
		return true;
	}

	public final boolean onQueryTextChange(String text)
	{
		return false;
	}

	public final void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
			rootView.onEvent(this, 1300, 0, null);
	}

	public final void onClick(View v)
	{
		rootView.onEvent(this, 1300, 0, null);
	}
}
