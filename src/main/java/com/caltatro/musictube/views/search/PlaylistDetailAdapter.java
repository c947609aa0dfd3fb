/*
 * Lists one album as a header row followed by its tracks, each with a title and duration. Position
 * 0 maps to the album itself and position p to track p-1, so the count is one more than the number
 * of tracks; for example, 10 tracks give 11 rows. The header is rebuilt through
 * PlaylistAdapter.createRow on every call and given id 666, so it is never recycled as a track
 * row.
 */
package com.caltatro.musictube.views.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.codec.Logger;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Album;
import com.caltatro.musictube.data.Track;

public final class PlaylistDetailAdapter extends BaseAdapter {

	int evenRowColor = 0xfff5f5f5;
	int oddRowColor = 0xffe9eaec;

	Album playlist;

	public PlaylistDetailAdapter(Album playlist) {
		this.playlist = playlist;
	}

	public final int getCount() {
		// A null album yields an empty list with no header.
		return playlist != null ? 1 + playlist.tracks.size() : 0;
	}

	public final Object getItem(int position) {
		return position == 0 ? playlist : playlist.tracks.elementAt(position - 1);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {

		View row = null;

		if (position == 0) {

			// The header ignores convertView and is built fresh each time.
			row = PlaylistAdapter.createRow(playlist);
			row.setId(666); // marks the header row so it is not reused for tracks
		} else {

			row = convertView;
			// A recycled header has the album layout, so a track row is inflated in its place.
			if (row == null || row.getId() == 666) {
				LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
				row = inflater.inflate(R.layout.row_itune_song_1line, null);
			}

			Track item = (Track) this.getItem(position);
			if (item != null) {
				// set background color
				if (position % 2 == 0) {
					row.setBackgroundColor(evenRowColor);
				} else {
					row.setBackgroundColor(oddRowColor);
				}

				try {
					// title
					TextView title = (TextView) row.findViewById(R.id.title);
					title.setText(item.trackName);

					// duration
					TextView duration = (TextView) row.findViewById(R.id.duration);
					duration.setText(Logger.mksec2(item.durationSeconds));

				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

		}

		return row;
	}

}
