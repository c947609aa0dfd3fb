/*
 * Binds channel results to list rows showing a thumbnail, title, video count and subscriber count,
 * plus an optional trailing "load more" row. The adapter keeps a reference to the caller's vector,
 * so a caller that changes it and calls notifyDataSetChanged sees the change. A null last element
 * marks the load-more slot: getView inflates a fresh load-more row for it, gives it id 111 and
 * remembers it so setLoadMoreText can relabel it. A thumbnail comes from the disk cache when
 * present; otherwise a placeholder is shown and a load request is queued.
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
import com.caltatro.musictube.data.Channel;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;

import java.util.Vector;

public final class ChannelAdapter extends BaseAdapter {

	static int evenRowColor = 0xfff5f5f5;
	static int oddRowColor = 0xffe9eaec;

	/**
	 * One loader per adapter; each row whose thumbnail is not cached queues a request here.
	 */
	protected ImageLoader imageLoader = new ImageLoader();

	Vector<Channel> channels;
	/**
	 * The most recently built load-more row; null until one is built.
	 */
	View loadMoreView;

	public ChannelAdapter(Vector<Channel> items) {
		this.channels = items;
	}

	/**
	 * Changes the label of the last load-more row built; does nothing before one exists, and any
	 * failure is swallowed.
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
		// A null vector counts as an empty list.
		return channels != null ? channels.size() : 0;
	}

	public final Object getItem(int position) {
		return channels.elementAt(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// Only the final position can be the load-more slot, and only when its element is null.
		// For example, with 21 elements and element 20 null, position 20 returns the load-more
		// row. It is inflated anew each time rather than recycled.
		if (position == channels.size() - 1 && channels.lastElement() == null) {

			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			loadMoreView = inflater.inflate(R.layout.row_load_more, null);
			loadMoreView.setId(111);
			return loadMoreView;
		}

		// A recycled load-more row lacks the channel views, so it is dropped and a channel row is
		// inflated instead.
		if (convertView != null && convertView.getId() == 111) {
			row = null;
		}

		if (row == null) {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			row = inflater.inflate(R.layout.row_channel, null);
		}

		Channel item = (Channel) this.getItem(position);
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
				// The thumbnail URL maps to one cache name, which keys both the disk lookup and
				// the queued request.
				String cacheName = Logger.get_key(item.thumbnailUrl);
				Logger.log("============" + cacheName);
				Bitmap b = Logger.loadBitmap(AppConfig.cacheDir, cacheName);
				if (b != null) {
					// Clearing the tag drops whatever tag a recycled view carried from an earlier
					// binding.
					thumb.setTag(null);
					thumb.setImageBitmap(b);

				} else {

					thumb.setImageResource(R.drawable.thumb_default);
					ImageLoadRequest req = new ImageLoadRequest(thumb, item.thumbnailUrl);
					req.setCacheName(cacheName);
					this.imageLoader.enqueue(req);

				}
				// Playlist name
				TextView name = (TextView) row.findViewById(R.id.row_playlist_name);
				// no. of videos
				TextView numVideos = (TextView) row.findViewById(R.id.row_playlist_nums);

				// Channel subscribers
				TextView subScribers = (TextView) row.findViewById(R.id.row_channel_subscribers);

				String videos = "" + item.videoCount;
				// Counts of 1 or less take the singular: 0 gives "0 video", 1 gives "1 video" and
				// 7 gives "7 videos".
				videos = item.videoCount <= 1 ? videos + " video" : videos + " videos";

				name.setText(item.title);
				numVideos.setText(videos);

				String subScriberCount = "" + item.subscriberCount;

				subScribers.setText(item.subscriberCount <= 1 ? subScriberCount + " subscriber" : subScriberCount + " subscribers");
				// action button
				Button action = (Button) row.findViewById(R.id.button_playlist_item_action);
				// INVISIBLE rather than GONE keeps the button's space in the layout.
				action.setVisibility(View.INVISIBLE);
			} catch (Throwable t) {
				// A failure while binding one row is printed and leaves that row partly filled,
				// and the row is still returned.
				t.printStackTrace();
			}
		}

		return row;
	}

}
