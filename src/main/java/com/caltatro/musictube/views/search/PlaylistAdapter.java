/*
 * Shows album results as rows with artwork, title, artist, genre and release date, and offers
 * createRow to build one such row outside any list. getView recycles rows and queues an artwork
 * download when the image is not on disk. createRow only reads the disk cache and falls back to
 * the placeholder, queuing nothing. Both derive the cache name from the album's collection id
 * through AppContext, so both paths look up the same cache entry for a given album. The adapter
 * keeps the caller's vector by reference.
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
import com.caltatro.musictube.data.Album;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;

import java.util.Vector;

public final class PlaylistAdapter extends BaseAdapter {

	static int evenRowColor = 0xfff5f5f5;
	static int oddRowColor = 0xffe9eaec;

	/**
	 * Queues artwork downloads for rows whose image is not cached.
	 */
	protected ImageLoader thumbLoader = new ImageLoader();

	Vector<Album> playlists;

	public PlaylistAdapter(Vector<Album> playlists) {
		this.playlists = playlists;
	}

	public final int getCount() {
		return playlists != null ? playlists.size() : 0;
	}

	public final Object getItem(int position) {
		return playlists.elementAt(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			row = inflater.inflate(R.layout.row_itune_playlist, null);
		}

		Album item = (Album) this.getItem(position);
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
				// The cache name comes from the collection id, not the artwork URL, so the name
				// for an album does not depend on which URL it carries.
				String cacheName = AppContext.getInstance().resolveId(item.collectionId);
				Logger.log("============" + cacheName);
				Bitmap b = Logger.loadBitmap(AppConfig.cacheDir, cacheName);
				if (b != null) {
					// Clears any tag the recycled view kept from an earlier binding.
					thumb.setTag(null);
					thumb.setImageBitmap(b);

				} else {

					thumb.setImageResource(R.drawable.thumb_default);
					// The request is addressed by artworkUrl but carries the collection-id cache
					// name set just below.
					ImageLoadRequest req = new ImageLoadRequest(thumb, item.artworkUrl);
					req.setCacheName(cacheName);
					this.thumbLoader.enqueue(req);

				}
				// title
				TextView title = (TextView) row.findViewById(R.id.title);
				title.setText(item.sourceName);

				// artist name
				TextView artist = (TextView) row.findViewById(R.id.artist);
				artist.setText(item.artistName);

				// genre
				TextView genre = (TextView) row.findViewById(R.id.genre);
				genre.setText(item.genre);

				TextView releaseDate = (TextView) row.findViewById(R.id.date);
				releaseDate.setText(item.releaseDate);

			} catch (Throwable t) {
				// A binding failure is printed and the row is still returned.
				t.printStackTrace();
			}
		}

		return row;
	}

	// builds a single row outside the adapter, for re-use
	public static View createRow(Album item) {

		// A null album returns null with no row built. Callers that use the result directly
		// therefore need a non-null album. Otherwise the row always gets the even-row color, shows
		// artwork only if it is already cached, and never touches the view tag.
		View row = null;
		if (item != null) {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			row = inflater.inflate(R.layout.row_itune_playlist, null);

			// set background color
			row.setBackgroundColor(evenRowColor);

			try {
				// thumbnail
				ImageView thumb = (ImageView) row.findViewById(R.id.tab_info_icon);
				String cacheName = AppContext.getInstance().resolveId(item.collectionId);
				Logger.log("============" + cacheName);
				Bitmap b = Logger.loadBitmap(AppConfig.cacheDir, cacheName);
				if (b != null) {
					thumb.setImageBitmap(b);

				} else {

					// Placeholder only; this path never fetches the artwork.
					thumb.setImageResource(R.drawable.thumb_default);

				}
				// title
				TextView title = (TextView) row.findViewById(R.id.title);
				title.setText(item.sourceName);

				// artist name
				TextView artist = (TextView) row.findViewById(R.id.artist);
				artist.setText(item.artistName);

				// genre
				TextView genre = (TextView) row.findViewById(R.id.genre);
				genre.setText(item.genre);

				TextView releaseDate = (TextView) row.findViewById(R.id.date);
				releaseDate.setText(item.releaseDate);

			} catch (Throwable t) {
				// A failure is printed and the partly filled row is still returned.
				t.printStackTrace();
			}
		}

		return row;
	}

}
