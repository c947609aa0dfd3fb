/*
 * Binds tracks to rows showing a thumbnail, name, album, artist and genre, recycling rows through
 * convertView. The row layout depends on whether the display is small. Thumbnails use a cache name
 * resolved from the track id: a cached bitmap is shown at once, otherwise a placeholder is set and
 * the track's thumbnail URL is queued with this adapter's ImageLoader. The bitrate field selects a
 * status prefix for the name. The caller's vector is kept by reference.
 */
package com.caltatro.musictube.views.search;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.codec.Logger;
import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;

import java.util.Vector;

public final class SongAdapter extends BaseAdapter {

	int evenRowColor = 0xfff5f5f5;
	int oddRowColor = 0xffe9eaec;

	protected ImageLoader imageLoader = new ImageLoader();

	Vector<Track> songs;

	public SongAdapter(Vector<Track> items) {
		this.songs = items;
	}

	public final int getCount() {
		return songs != null ? songs.size() : 0;
	}

	public final Object getItem(int position) {
		return songs.elementAt(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			// The small-display choice is made only when inflating; recycled rows keep the layout
			// they were built with.
			if (MainActivity.getInstance().isSmallDisplay()) {

				row = inflater.inflate(R.layout.row_itune_song_small, null);
			} else {
				row = inflater.inflate(R.layout.row_itune_song, null);
			}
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
				// thumbnail
				ImageView thumb = (ImageView) row.findViewById(R.id.tab_info_icon);

				String url = null;

				// Keyed by track id, so each track maps to one cache name regardless of its
				// thumbnail URL.
				String cacheName = AppContext.getInstance().resolveId(item.trackId);
				Logger.log("============" + cacheName);
				Bitmap b = Logger.loadBitmap(AppConfig.cacheDir, cacheName);
				if (b != null) {
					thumb.setTag(null);
					thumb.setImageBitmap(b);

				} else {

					thumb.setImageResource(R.drawable.thumb_default);

					url = item.getThumbnailUrl();

					ImageLoadRequest req = new ImageLoadRequest(thumb, url);
					req.setCacheName(cacheName);
					this.imageLoader.enqueue(req);

				}
				// Track name
				TextView songName = (TextView) row.findViewById(R.id.tab_info_song);

				// A bitrate of 1 prefixes "[Processing]", 2 prefixes "[Deleted]", and any other
				// value shows the plain name. For example, track "Intro" with bitrate 2 shows
				// "[Deleted]Intro", with no space.
				if (item.bitrate == 1) {

					songName.setText("[Processing]" + item.trackName);
				} else if (item.bitrate == 2) {
					songName.setText("[Deleted]" + item.trackName);
				} else {

					songName.setText(item.trackName);
				}
				// song album
				TextView album = (TextView) row.findViewById(R.id.tab_album);
				album.setText(item.albumName);

				// Artist name
				TextView artistName = (TextView) row.findViewById(R.id.tab_info_artist);
				// With a null artist name the recycled row's earlier text is cleared.
				if (item.artistName != null)
					artistName.setText(item.artistName);
				else
					artistName.setText("");

				// Genre
				TextView genre = (TextView) row.findViewById(R.id.tab_genre);
				// findViewById returns null when the inflated layout has no genre view, so the
				// genre is filled only in layouts that include one.
				if (genre != null) {
					genre.setText(item.genre);
				}
			} catch (Throwable t) {
				// A binding failure is printed and the row is still returned.
				t.printStackTrace();
			}
		}

		return row;
	}
}
