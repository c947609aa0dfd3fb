/*
 * Lists the playlists to choose from, using the row_add_playlist_dlg row layout and a vector that
 * is kept by reference, not copied. When the vector is empty, getCount still reports one row and
 * getItem returns null for it. getView then shows a placeholder message in that single row instead
 * of a playlist.
 */
package com.caltatro.musictube.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.ListEntry;

import app.codec.Logger;

import java.util.Vector;

public final class AddPlaylistAdapter extends BaseAdapter {

	Context context;
	Vector<ListEntry> playlists;

	public AddPlaylistAdapter(Context context, Vector<ListEntry> list) {
		this.context = context;
		this.playlists = list;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = MainActivity.getInstance().getLayoutInflater();

		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.row_add_playlist_dlg, null);
		}

		ListEntry o = (ListEntry) getItem(position);

		TextView tvName = (TextView) v.findViewById(R.id.row_playlist_lite_name);
		// The colour is reset on every bind, because a recycled view may still carry the green
		// from an earlier row.
		tvName.setTextColor(Color.BLACK);
		if (o != null) {
			tvName.setText(o.title);
			// Entries whose kind is above zero are drawn green (0xff008000); kind 0 or below stays
			// black.
			if (o.kind > 0) {
				tvName.setTextColor(0xff008000);
			}
		} else {
			tvName.setTypeface(null, Typeface.NORMAL);
			tvName.setText("You have only 1 Playlist, please create more.");
		}

		return v;
	}

	@Override
	public final int getCount() {
		Logger.log("****the playlist has: " + playlists.size() + " albums");
		// Example: 0 playlists give 1 row (the placeholder), 4 playlists give 4 rows.
		return playlists.size() == 0 ? 1 : playlists.size();
	}

	@Override
	public final Object getItem(int position) {
		// Out-of-range positions, including row 0 of an empty vector, give null instead of
		// throwing.
		return position >= 0 && position < playlists.size() ? playlists
				.elementAt(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

}
