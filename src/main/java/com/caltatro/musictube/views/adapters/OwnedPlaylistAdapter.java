/*
 * Shows the user's own playlists, optionally under a header row at position 0, with a load-more
 * row wherever the backing vector holds null. Each playlist row has an action button tagged with
 * its ListEntry; clicking it opens a popup menu that leads to a remove confirmation or a rename
 * dialog. Both actions go through YouTubeLoader with a callback that changes local state only on
 * success. Removal drops the entry from the shared vector and sends event 1401 to the listener;
 * rename stores the new title and redraws.
 */
package com.caltatro.musictube.views.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import app.codec.Logger;

import java.util.Vector;

@SuppressLint("NewApi")
public final class OwnedPlaylistAdapter extends BaseAdapter implements
		View.OnClickListener {

	Context context;
	Vector<ListEntry> playlists;
	/**
	 * Notified with event code 1401 once a removal succeeds.
	 */
	DownloadListener listener;
	/**
	 * When true, position 0 is the header and every playlist index is shifted by one.
	 */
	boolean showHeader = true;
	ImageLoader imageLoader = new ImageLoader();
	/**
	 * The latest load-more row drawn, used as the target of setStatusText.
	 */
	View loadMoreView;

	public OwnedPlaylistAdapter(Context context,
			Vector<ListEntry> playlists, DownloadListener listener,
			boolean showHeader) {
		this.context = context;
		this.listener = listener;
		this.showHeader = showHeader;
		this.playlists = playlists;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = MainActivity.getInstance().getLayoutInflater();

		View v = convertView;
		// The header is inflated anew on every bind and tagged 111, so it is never recycled as a
		// playlist row below.
		if (position == 0 && showHeader) {
			v = vi.inflate(R.layout.row_add_play_list_yt, null);
			v.setId(111);
		} else {
			ListEntry list = (ListEntry) getItem(position);

			// getItem also returns null for the header slot, but only a null vector entry or an
			// out-of-range position reaches here, because the header was handled above.
			if (list == null) {
				loadMoreView = vi.inflate(R.layout.row_load_more, null);
				loadMoreView.setId(111);
				v = loadMoreView;
			} else {
				// Views tagged 111 (header or load-more) are not reused, because they lack the
				// playlist row's child views.
				if (v != null && v.getId() == 111)
					v = null;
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
					// The default thumbnail is set before the load is queued, so a recycled view
					// does not show the previous row's image in the meantime.
					if (list.imageUrl != null) {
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

					// Example: countHint 1 gives "(1 video)", countHint 3 gives "(3 videos)"; 0 or below
					// also uses the singular.
					String str = "(" + list.countHint;

					if (list.countHint <= 1)
						str += " video)";
					else
						str += " videos)";

					tvName.setText(list.title);

					// The colour is set in both branches because a recycled row keeps the colour
					// of whatever it showed before.
					if (list.highlighted)
						tvName.setTextColor(Color.RED);
					else
						tvName.setTextColor(Color.BLACK);

					nums.setText(str);

					// The entry travels with the button as its tag, and onClick reads it back from
					// there.
					actions.setTag(list);
					actions.setOnClickListener(this);

					// With no interstitial due, rows alternate: position 3 gets 0xFFF5F5F5,
					// position 4 gets 0xFFE9EAEC.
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
		}

		return v;
	}

	@Override
	public final int getCount() {
		int c = playlists.size();
		// Example: 5 playlists give 6 rows with the header and 5 without it.
		return showHeader ? c + 1 : c;
	}

	@Override
	public final Object getItem(int position) {

		// With the header, position 0 maps to null and position 3 maps to vector index 2.
		if (showHeader) {
			if (position == 0)
				return null;
			else
				position -= 1;
		}

		// For any position below getCount, the shifted index stays below the vector size.
		return position >= 0 && position < getCount() ? playlists
				.elementAt(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Completion handler for a playlist delete. Errors are shown as a toast; on success it removes
	 * the entry from the shared vector and reports code 1401 to the listener instead of redrawing
	 * this adapter itself.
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

				// The tag is null on a button that was never bound to a playlist, so such a click
				// does nothing; any exception from the casts or the menu is swallowed.
				final TrackSource source = (TrackSource) v.getTag();

				if (source != null) {
					final ListEntry tag = (ListEntry) v.getTag();

					PopupMenu menu = new PopupMenu(context, v);
					menu.getMenuInflater().inflate(R.menu.menu_playlist_action,
							menu.getMenu());
					// The pin-to-top and clear entries are taken out of the inflated menu before
					// it is shown.
					menu.getMenu().removeItem(R.id.playlist_action_pin2top);
					menu.getMenu().removeItem(R.id.playlist_action_clear);
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Each action works on the entry captured when the button was clicked,
							// not on whatever the row shows later.
							if (item.getItemId() == R.id.playlist_action_remove) {
								confirmRemove(tag);
							} else if (item.getItemId() == R.id.playlist_action_clear) {
								// clearing is not handled here
							} else if (item.getItemId() == R.id.playlist_action_rename) {
								showRenameDialog(tag);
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
	 * Starts the delete request only when Remove is chosen. The source must be a ListEntry, since
	 * its title is read through a cast.
	 */
	final void confirmRemove(final TrackSource source) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Confirmation");
		builder.setMessage("Do you want to remove playlist ["
				+ ((ListEntry) source).title + "]?");
		builder.setPositiveButton("Remove",
				new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int whichButton) {

						YouTubeLoader taskRemove = new YouTubeLoader(
								new RemoveCallback(source));
						taskRemove.deletePlaylist((ListEntry) source);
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
	 * The open rename dialog, or null. It is set from builder.show() and cleared on every close
	 * path, so the editor-action handler can dismiss it.
	 */
	Dialog renameDialog;

	/**
	 * Opens a single-line editor filled with the current title and forces the soft keyboard up. OK
	 * or a keyboard editor action submits the trimmed text through renamePlaylist, while Cancel or
	 * back abandons the edit. Each close path toggles the soft keyboard back.
	 */
	final void showRenameDialog(final TrackSource source) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);

		builder.setTitle("Rename to");
		input.setLines(1);
		input.setSingleLine();

		input.setText(((ListEntry) source).title);
		// Input type 16384 (capitalised sentences) is a flag of the text class.
		input.setInputType(InputType.TYPE_CLASS_TEXT | 16384);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event) {

				// Example: IME_ACTION_DONE (6) passes, while an actionId of 0 (IME_NULL, as sent
				// for a hardware Enter key) does not.
				if ((actionId & 0xFF) != 0) // any editor action
				{
					Logger.log("-----DONE pressed");
					String input_name = input.getText().toString().trim();

					renamePlaylist(source, input_name);
					renameDialog.dismiss();
					renameDialog = null;

					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

				}
				// Returning false lets the editor continue its default handling of the action.
				return false;
			}
		});

		builder.setView(input);

		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int whichButton) {

						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

						String input_name = input.getText().toString().trim();

						renamePlaylist(source, input_name);
						renameDialog = null;
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						renameDialog = null;

					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				renameDialog = null;
			}
		});
		// The dialog is stored before the keyboard is forced up, so the editor-action handler can
		// find it to dismiss.
		renameDialog = builder.show();
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}

	/**
	 * On success it writes the new name into the entry and redraws, so the list shows the rename
	 * without a reload.
	 */
	final class RenameCallback implements YouTubeLoader.Callback {
		final String name;
		final TrackSource source;

		public RenameCallback(String name, TrackSource source) {
			this.name = name;
			this.source = source;
		}

		@Override
		public void onError(Object src, String errorMsg) {
			MainActivity.getInstance().showToast(errorMsg);
		}

		@Override
		public void onResult(Object src, int appData, Object result) {
			((ListEntry) source).title = name;
			notifyDataSetChanged();
		}

	}

	final void renamePlaylist(final TrackSource source, String name) {
		// Blank or whitespace-only names raise an alert and send no request; both callers trim
		// first, so the name sent has no surrounding spaces.
		if (name.trim().length() == 0) {
			MainActivity.getInstance().showAlert("Warning", "Invalid name!");
		} else {
			YouTubeLoader taskUnrate = new YouTubeLoader(new RenameCallback(
					name, source));
			taskUnrate.renamePlaylist((ListEntry) source, name);
		}
	}

	/**
	 * Does nothing until a load-more row has been drawn, and swallows any error.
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
