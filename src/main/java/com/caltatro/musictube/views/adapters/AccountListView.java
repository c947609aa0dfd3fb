/*
 * Wraps a ListView backed by an AccountAdapter in a FrameLayout. It forwards each row tap to the
 * given LibraryPanel.
 */
package com.caltatro.musictube.views.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;


public final class AccountListView extends FrameLayout 
	implements OnItemClickListener
{
	ListView listView;
	LibraryPanel listener;
	
	public AccountListView(Activity activity, LibraryPanel listener)
	{
		super(activity);
		
		this.listener = listener;
		
		listView = new ListView(getContext());
		
		AccountAdapter adapter = new AccountAdapter();
		
		listView.setAdapter(adapter);
		
		addView(listView);

		listView.setOnItemClickListener(this);
	}
	
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// select receives the adapter's row id narrowed to int, not the list position.
		listener.select((int)id);
	}
	
	protected final void finalize()
		throws Throwable
	{
		Log.e("-", "ListViewAccount RELEASED");
		
		super.finalize();
	}
}
