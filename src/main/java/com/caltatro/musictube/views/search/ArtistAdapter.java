/*
 * Lists artists one per row, showing each name on an alternating background. The constructor
 * copies the given vector's elements into this adapter's own vector, so later additions or
 * removals on the caller's vector do not reach the list. Rows are recycled through convertView and
 * filled in getView.
 */
package com.caltatro.musictube.views.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Artist;

import java.util.Vector;

public final class ArtistAdapter extends BaseAdapter {
	/**
	 * This adapter's own copy of the artists; positions index straight into it.
	 */
	Vector<Artist> items = new Vector<Artist>();

	int evenRowColor = 0xfff5f5f5;
	int oddRowColor = 0xffe9eaec;

	public ArtistAdapter(Vector<Artist> items) {
		this.items.addAll(items);
	}

	public final int getCount() {
		return items.size();
	}

	public final Object getItem(int position) {
		return items.elementAt(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			// Inflated without a parent; the list attaches the returned view itself.
			row = inflater.inflate(R.layout.row_itune_artist_1line, null);
		}

		Artist item = (Artist) this.getItem(position);
		if (item != null) {
			// set background color
			if (position % 2 == 0) {
				row.setBackgroundColor(evenRowColor);
			} else {
				row.setBackgroundColor(oddRowColor);
			}

			try {

				// Artist name
				TextView title = (TextView) row.findViewById(R.id.title);
				title.setText(item.artistName);

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return row;
	}
}
