package com.caltatro.musictube.views.search;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.caltatro.musictube.MainWindowView;
import com.caltatro.musictube.SearchHistoryDatabase;
import com.caltatro.musictube.data.YouTubeLoader;

import java.util.Vector;

/**
 * Joins the action bar search box to the main window: opening the box shows the search screen
 * (event 1300) and a submitted query is searched there (event 1301, acted on only while the
 * search screen is open). While typing, the stored queries and the online suggestions for the text
 * are offered; picking one searches it.
 */
public final class SearchController implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, YouTubeLoader.Callback, View.OnFocusChangeListener, View.OnClickListener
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
		// Starts with no cursor. onResult supplies one with the "suggestion" column named here.
		searchView.setSuggestionsAdapter(new SimpleCursorAdapter(searchView.getContext(), android.R.layout.simple_list_item_1, null,
				new String[] {"suggestion"}, new int[] {android.R.id.text1}, 0));
		searchView.setOnSuggestionListener(this);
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
		SearchHistoryDatabase history = new SearchHistoryDatabase(searchView.getContext()).open();
		history.addSuggestion(query);
		history.close();
		// 1300 comes first to open the search screen, because 1301 is acted on only while that
		// screen is open.
		rootView.onEvent(this, 1300, 0, null);
		rootView.onEvent(this, 1301, 0, query);
		searchView.clearFocus();
		return true;
	}

	public final boolean onQueryTextChange(String text)
	{
		// Empty text asks for nothing, so the suggestions already shown stay.
		if (text.length() > 0)
			new YouTubeLoader(this).suggest(text);
		return true;
	}

	// On the UI thread; the loader puts the text it was asked for first, and answers an empty list
	// when no online suggestions came, so the stored ones for the text in the box show alone.
	public final void onResult(Object sender, int count, Object result)
	{
		Vector<String> found = (Vector<String>) result;
		String text = searchView.getQuery().toString();
		// If the first entry no longer matches the box, the answer is stale and is dropped. For
		// example, an answer for "ab" is dropped once the box holds "abc".
		if (found.size() > 0 && !found.remove(0).equals(text))
			return;
		Vector<String> rows = new Vector<String>();
		SearchHistoryDatabase history = new SearchHistoryDatabase(searchView.getContext()).open();
		Cursor stored = history.getSuggestions(text);
		// Reads before any move, so the cursor must already be on its first row. Matching ignores
		// case and skips duplicates.
		for (boolean more = stored.getCount() > 0; more; more = stored.moveToNext())
			if (stored.getString(1).toLowerCase().contains(text.toLowerCase()) && !rows.contains(stored.getString(1)))
				rows.add(stored.getString(1));
		stored.close();
		history.close();
		// The "_id" column is required by CursorAdapter.
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "suggestion"});
		// Stored queries come first, then online ones not already listed. Each _id is the row's
		// position.
		for (String s : rows)
			cursor.addRow(new Object[] {cursor.getCount(), s});
		for (String s : found)
			if (!rows.contains(s))
				cursor.addRow(new Object[] {cursor.getCount(), s});
		searchView.getSuggestionsAdapter().changeCursor(cursor);
	}

	public final void onError(Object sender, String msg)
	{
	}

	public final boolean onSuggestionSelect(int position)
	{
		return false;
	}

	public final boolean onSuggestionClick(int position)
	{
		Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
		cursor.moveToPosition(position);
		// Column 1 is the suggestion text. Passing true submits it through onQueryTextSubmit.
		searchView.setQuery(cursor.getString(1), true);
		return true;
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
