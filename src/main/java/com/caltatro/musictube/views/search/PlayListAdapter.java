/*
 * Binds playlist entries to rows showing a thumbnail, title and bracketed video count, with an
 * optional trailing "load more" row. The caller's vector is held by reference, so changes followed
 * by notifyDataSetChanged appear in the list. When the last element is null, that position gets a
 * freshly inflated load-more row with id 111, kept in loadMoreView for setLoadMoreText. Recycled
 * rows carrying that id are replaced by a normal row. A thumbnail is read from the disk cache by a
 * name derived from the image URL; otherwise a placeholder is shown and a load request is queued.
 */
package com.caltatro.musictube.views.search;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.codec.Logger;
import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.ListEntry;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;

import java.util.Vector;

public final class PlayListAdapter extends BaseAdapter {

	static int evenRowColor = 0xfff5f5f5;
	static int oddRowColor = 0xffe9eaec;

	protected ImageLoader imageLoader = new ImageLoader();

	Vector<ListEntry> playLists;
	View loadMoreView;

	public PlayListAdapter(Vector<ListEntry> items) {
		this.playLists = items;
	}

	/**
	 * Relabels the most recent load-more row; it does nothing before one exists, and failures are
	 * swallowed.
	 */
	public final void setLoadMoreText(String text) {
		try {
			if (loadMoreView != null) {
				TextView v = (TextView) loadMoreView.findViewById(R.id.row_load_more_text);
				v.setText(text);
			}
		} catch (Throwable t) {

		}
	}

	public final int getCount() {
		return playLists != null ? playLists.size() : 0;
	}

	public final Object getItem(int position) {
		return playLists.elementAt(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// For example, with 11 elements and element 10 null, position 10 returns the load-more row
		// and positions 0 to 9 bind entries.
		if (position == playLists.size() - 1 && playLists.lastElement() == null) {

			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			loadMoreView = inflater.inflate(R.layout.row_load_more, null);
			loadMoreView.setId(111);
			return loadMoreView;
		}

		// The load-more layout lacks the playlist views, so it is not reused for an entry row.
		if (convertView != null && convertView.getId() == 111) {
			row = null;
		}

		if (row == null) {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			row = inflater.inflate(R.layout.row_play_list, null);
		}

		ListEntry item = (ListEntry) this.getItem(position);
		if (item != null) {
			// set background color
			if (position % 2 == 0) {
				row.setBackgroundColor(evenRowColor);
			} else {
				row.setBackgroundColor(oddRowColor);
			}

			try {
				// thumbnail
				ImageView thumb = (ImageView) row.findViewById(R.id.row_playlist_thumb);
				// The same cache name keys the disk lookup and the queued request.
				String cacheName = Logger.get_key(item.imageUrl);
				Logger.log("============" + cacheName);
				Bitmap b = Logger.loadBitmap(AppConfig.cacheDir, cacheName);
				if (b != null) {
					// Clears any tag the recycled view kept from an earlier binding.
					thumb.setTag(null);
					thumb.setImageBitmap(b);

				} else {

					thumb.setImageResource(R.drawable.thumb_default);
					ImageLoadRequest req = new ImageLoadRequest(thumb, item.imageUrl);
					req.setCacheName(cacheName);
					this.imageLoader.enqueue(req);

				}
				// Playlist name
				TextView name = (TextView) row.findViewById(R.id.row_playlist_name);

				// no. of videos
				TextView numVideos = (TextView) row.findViewById(R.id.row_playlist_nums);

				String videos = "(" + item.countHint;
				// A countHint of 1 gives "(1 video)" and 12 gives "(12 videos)"; 0 and negative
				// values also take the singular.
				videos = item.countHint <= 1 ? videos + " video)" : videos + " videos)";
				name.setText(item.title);
				numVideos.setText(videos);
				// action button
				Button action = (Button) row.findViewById(R.id.button_playlist_item_action);
				// Kept invisible but still laid out.
				action.setVisibility(View.INVISIBLE);
			} catch (Throwable t) {
				// A binding failure is printed and the partly filled row is still returned.
				t.printStackTrace();
			}
		}

		return row;
	}

}
