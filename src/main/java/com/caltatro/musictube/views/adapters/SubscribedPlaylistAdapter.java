/*
 * Lists the user's subscribed playlists with no header row, drawing a null entry in the vector as
 * a load-more row whose text setStatusText can change. Each row's action button carries its
 * ListEntry as a tag. Its popup menu offers unsubscribe, which asks for confirmation and then
 * sends the request through YouTubeLoader. Only when that succeeds does the callback remove the
 * entry from the shared vector and send event 1401 to the listener.
 */
package com.caltatro.musictube.views.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.ListEntry;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;

import app.codec.DownloadListener;

import java.util.Vector;

@SuppressLint("NewApi")
public final class SubscribedPlaylistAdapter extends BaseAdapter implements
		View.OnClickListener {

	Context context;
	Vector<ListEntry> playlists;
	DownloadListener listener;
	ImageLoader imageLoader = new ImageLoader();
	View loadMoreView;

	public SubscribedPlaylistAdapter(Context context,
			Vector<ListEntry> playlists, DownloadListener listener) {
		this.context = context;
		this.listener = listener;
		this.playlists = playlists;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = MainActivity.getInstance().getLayoutInflater();

		View v = convertView;
		// A recycled load-more view (id 111) is discarded first because it lacks the playlist
		// row's child views; load-more rows here are inflated fresh each time.
		if (v != null && v.getId() == 111)
			v = null;
		// Null means either a null placeholder entry or an out-of-range position, and both become
		// the load-more row.
		ListEntry list = (ListEntry) getItem(position);

		if (list == null) {
			loadMoreView = vi.inflate(R.layout.row_load_more, null);
			loadMoreView.setId(111);
			v = loadMoreView;
		} else {

			if (v == null) {
				if (MainActivity.getInstance().isSmallDisplay())
					v = vi.inflate(R.layout.row_play_list_small, null);
				else if (MainActivity.getInstance().isSmallPhone())
					v = vi.inflate(R.layout.row_play_list_middle, null);
				else
					v = vi.inflate(R.layout.row_play_list, null);
			}
			v.setId(222);

			Button actions = (Button) v
					.findViewById(R.id.button_playlist_item_action);

			if (list != null) {

				ImageView imTitle = (ImageView) v
						.findViewById(R.id.row_playlist_thumb);

				if (list.imageUrl != null) {
					// The default thumbnail goes in first, so a recycled view does not show the
					// previous image while the new one loads.
					imTitle.setImageResource(R.drawable.thumb_default);
					ImageLoadRequest ir = new ImageLoadRequest(imTitle,
							list.imageUrl);
					ir.setCacheName(null);
					imageLoader.enqueue(ir);
				} else {
					imTitle.setImageResource(R.drawable.thumb_default);
				}

				TextView tvName = (TextView) v
						.findViewById(R.id.row_playlist_name);
				TextView nums = (TextView) v
						.findViewById(R.id.row_playlist_nums);

				// Example: countHint 1 gives "(1 video)", countHint 5 gives "(5 videos)".
				String str = "(" + list.countHint;

				if (list.countHint <= 1)
					str += " video)";
				else
					str += " videos)";

				tvName.setText(list.title);

				// Both branches set a colour because recycled rows keep their earlier colour.
				if (list.highlighted)
					tvName.setTextColor(Color.RED);
				else
					tvName.setTextColor(Color.BLACK);

				nums.setText(str);

				// onClick reads the entry back from this tag to know which playlist the menu acts
				// on.
				actions.setTag(list);
				actions.setOnClickListener(this);
				// With no interstitial due, odd positions get 0xFFF5F5F5 and even ones 0xFFE9EAEC;
				// for example, position 0 is the darker shade.
				if (MainActivity.getInstance().shouldShowInterstitial())
					v.setBackgroundColor(0xFFF5F5F5);
				else {
					if (position % 2 == 1)
						v.setBackgroundColor(0xFFF5F5F5);
					else
						v.setBackgroundColor(0xFFE9EAEC);
				}

			}
		}

		return v;
	}

	@Override
	public final int getCount() {
		return playlists.size();
	}

	@Override
	public final Object getItem(int position) {
		// The bounds check makes positions outside 0..size-1 return null instead of throwing.
		return position >= 0 && position < getCount() ? playlists
				.elementAt(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Completion handler for an unsubscribe. An error becomes a toast; on success the entry leaves
	 * the shared vector and the listener gets code 1401, and this adapter does not redraw itself.
	 */
	final class RemoveCallback implements YouTubeLoader.Callback {

		final TrackSource source;

		public RemoveCallback(TrackSource source) {
			this.source = source;
		}

		@Override
		public void onError(Object src, String errorMsg) {
			MainActivity.getInstance().showToast(errorMsg);
		}

		@Override
		public void onResult(Object src, int appData, Object result) {
			playlists.remove(source);

			listener.onEvent(null, 1401, 0, null);
		}

	}

	@Override
	public final void onClick(View v) {

		if (v.getId() == R.id.button_playlist_item_action) {

			try {
				// A null tag (a button never bound) makes the click do nothing, and any exception
				// from the casts or the menu is swallowed.
				final TrackSource source = (TrackSource) v.getTag();

				if (source != null) {
					final ListEntry tag = (ListEntry) v.getTag();

					PopupMenu menu = new PopupMenu(context, v);
					menu.getMenuInflater().inflate(R.menu.menu_playlist_subs,
							menu.getMenu());
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {

							// Any other menu item is ignored but still reported as handled by
							// returning true.
							if (item.getItemId() == R.id.playlist_action_unsubscribe) {
								confirmUnsubscribe(tag);
							}

							return true;
						}
					});

					menu.show();

				}

			} catch (Throwable e) {

			}
		}

	}

	/**
	 * The unsubscribe request starts only when that button is chosen. The source must be a
	 * ListEntry, because its title is read through a cast.
	 */
	final void confirmUnsubscribe(final TrackSource source) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Confirmation");
		builder.setMessage("Do you want to unsubscribe playlist ["
				+ ((ListEntry) source).title + "]?");
		builder.setPositiveButton("Unsubscribe",
				new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int whichButton) {

						YouTubeLoader taskRemove = new YouTubeLoader(
								new RemoveCallback(source));
						taskRemove.unsubscribe((ListEntry) source);
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Writes into the latest load-more row, does nothing before one exists, and swallows any
	 * error.
	 */
	public final void setStatusText(String msg) {
		try {
			if (loadMoreView != null) {
				TextView tv = (TextView) loadMoreView
						.findViewById(R.id.row_load_more_text);
				tv.setText(msg);
			}
		} catch (Throwable e) {

		}
	}
}
