/*
 * Lists playlists in a ListView, with a fixed add-playlist row at position 0, and runs actions on
 * each playlist from a popup menu. getView binds each row to the TrackSource returned by getItem
 * and stores that TrackSource as the tag of the row's action button. onClick reads the tag and
 * builds a menu that leads to pinning, removing, clearing or renaming. Each change goes through
 * AppContext, is saved with savePlaylists, and is shown after notifyDataSetChanged. While an ad
 * session is active, the vector's first element is skipped.
 */
package com.caltatro.musictube.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;
import app.codec.DownloadListener;
import app.codec.Logger;

import java.util.Vector;

@SuppressLint({
	"NewApi"
})
public final class PlaylistAdapter extends BaseAdapter implements View.OnClickListener{
	
	Context context;
	// The open rename dialog, or null; the IME action path dismisses it through this field.
	Dialog editDialog;
	ImageLoader imageLoader;
	DownloadListener eventListener;
	// Read on every getCount and getItem, so the rows follow the vector's current contents.
	Vector<TrackSource> playlists;
	
	public PlaylistAdapter(Context context, Vector<TrackSource> list, DownloadListener l){
		imageLoader = new ImageLoader();
		this.context = context;
		this.eventListener = l;
		this.playlists = list;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		
		// Row 0 is inflated fresh every time and tagged with id 111, so it is never rebound as a
		// playlist row.
		if (position == 0){
			view = inflater.inflate(R.layout.row_add_play_list_local, null);
			view.setId(111);
		}else {
			// A recycled add row has a different layout, so it is discarded and a playlist layout
			// is inflated; id 222 marks playlist rows.
			if (view != null && view.getId() == 111){
				view = null;
			}
			if (view == null){
				if (MainActivity.getInstance().isSmallDisplay()){
					view = inflater.inflate(R.layout.row_play_list_small, null);
				}else if(MainActivity.getInstance().isSmallPhone()){
					view = inflater.inflate(R.layout.row_play_list_middle, null);
				}else{
					view = inflater.inflate(R.layout.row_play_list, null);
				}
			}
			view.setId(222);
			
			TrackSource playlist = (TrackSource) getItem(position);
			// A playlist with no tracks gets the default thumbnail.
			Track firstTrack = (playlist != null && playlist.tracks.size() > 0) ? playlist.tracks.elementAt(0) : null;
			
			if (playlist != null){
				if (firstTrack != null){
					final ImageView imgView = (ImageView) view.findViewById(R.id.row_playlist_thumb);
					// The thumbnail is read from the disk cache under the key resolved from the
					// first track's id. On a miss, the default image shows while the loader
					// fetches the thumbnail URL and stores it under the same key.
					final String fileNameKey = AppContext.getInstance().resolveId(
							firstTrack.trackId);
					
					Logger.log("============"+fileNameKey);
					Bitmap bmp = Logger.loadBitmap(AppConfig.cacheDir, fileNameKey);
					imgView.setImageBitmap(null);
					if (bmp != null) {
						imgView.setTag(null);
						imgView.setImageBitmap(bmp);
					} else {
						imgView.setImageResource(R.drawable.thumb_default);
						ImageLoadRequest req = new ImageLoadRequest(imgView,
								firstTrack.getThumbnailUrl());
						req.setCacheName(fileNameKey);
						imageLoader.enqueue(req);
					}
				}else{
					((ImageView)view.findViewById(R.id.row_playlist_thumb)).setImageResource(R.drawable.thumb_default);
				}
				
				TextView playListName = (TextView) view.findViewById(R.id.row_playlist_name);
				TextView playListNums = (TextView) view.findViewById(R.id.row_playlist_nums);
				// Produces, for example, "(0 video)", "(1 video)" or "(5 videos)".
				String msg = "(" + playlist.tracks.size();
				if (playlist.tracks.size() <= 1) {
					msg += " video)";
				} else {
					msg += " videos)";
				}
				playListName.setText(playlist.sourceName);
				// A green name marks the downloads playlist; the colour is set both ways
				// because rows are recycled.
				if (playlist.isDownloads) {
					playListName.setTextColor(0xFF008000);
				} else {
					playListName.setTextColor(0xFF000000);
				}
				playListNums.setText(msg);
				Button button = (Button) view.findViewById(R.id.button_playlist_item_action);

				button.setTag(playlist);
				button.setOnClickListener(this);
				
				// While an interstitial is due, every row uses the light shade; otherwise odd
				// positions are light and even positions darker.
				if (MainActivity.getInstance().shouldShowInterstitial()) {
					view.setBackgroundColor(0xFFF5F5F5);
				} else {
					if (position % 2 == 1) {
						view.setBackgroundColor(0xFFF5F5F5);
					} else {
						view.setBackgroundColor(0xFFE9EAEC);
					}
				}
			}
		}
		return view;
	}
	
	@Override
	public final int getCount() {
		int count = playlists.size();
		if (MainActivity.getInstance().isAdSessionActive())
			count--;
		return count + 1;
	}
	
	@Override
	public final Object getItem(final int position) {
		Object obj = null;
		if (position != 0){
			int index = position - 1;
			if (MainActivity.getInstance().isAdSessionActive())
				index++;
			if (index >= 0 && index < getCount()){
				obj = playlists.elementAt(index);
			}
		}
		return obj;
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final void onClick(View view) {
		if (view.getId() == R.id.button_playlist_item_action){
			try {
				if (view.getTag() != null) {
					final TrackSource tag = (TrackSource) view.getTag();
					
					PopupMenu menu = new PopupMenu(context, view);
					MenuInflater inflater = menu.getMenuInflater();
					
					inflater.inflate(R.menu.menu_playlist_action, menu.getMenu());
					// The downloads playlist keeps only the actions left after pin, remove and rename
					// are taken out, so it can still be cleared.
					if (tag.isDownloads){
						menu.getMenu().removeItem(R.id.playlist_action_pin2top);
						menu.getMenu().removeItem(R.id.playlist_action_remove);
						menu.getMenu().removeItem(R.id.playlist_action_rename);
					}
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public final boolean onMenuItemClick(MenuItem item) {
							if (item.getItemId() == R.id.playlist_action_pin2top) {
								// Pin to top
								AppContext.getInstance().movePlaylistToTop(tag);
								AppContext.getInstance().savePlaylists();
								notifyDataSetChanged();
							} else if (item.getItemId() == R.id.playlist_action_remove) {
								confirmRemove(tag);
								
							} else if (item.getItemId() == R.id.playlist_action_clear) {
								confirmClearPlaylist(tag);
							
							} else if (item.getItemId() == R.id.playlist_action_rename){
								showRenameDialog(tag);
							}
							return true;
						}
					});
					
					menu.show();
				}
			}catch(Throwable t){}
		}
	}
	
	final void confirmRemove(final TrackSource source) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		
		alertbox.setTitle("Confirmation");
		alertbox.setMessage("Do you want to remove playlist [" + source.sourceName + "]?");
		alertbox.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Removal happens only on the Remove button; after saving, event 1401 is sent to
				// eventListener.
				AppContext.getInstance().removePlaylist(source);
				AppContext.getInstance().savePlaylists();
				notifyDataSetChanged();
				eventListener.onEvent(null, 1401, 0, null);
			}
		});
		alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		alertbox.show();
	}
	
	final void confirmClearPlaylist(final TrackSource source) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		
		alertbox.setTitle("Confirmation");
		alertbox.setMessage("Do you want to remove all videos from [" + source.sourceName + "]?");
		alertbox.setPositiveButton("Remove all", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// For the downloads playlist, clearing goes through the download manager. Other
				// playlists drop their tracks and save.
				if (source.isDownloads)
					AppContext.getInstance().downloadManager.trimCache(true);
				else {
					source.tracks.removeAllElements();
					AppContext.getInstance().savePlaylists();
				}
				
				notifyDataSetChanged();
			}
		});
		alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		alertbox.show();
	}
	
	// Opens a single-line editor prefilled with the current name and forces the keyboard open at
	// the end. A rename can be committed from the IME action or from Ok; each close path toggles
	// the soft keyboard again and clears editDialog.
	final void showRenameDialog(final TrackSource source){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText editText = new EditText(context);
		builder.setTitle("Rename to");
		editText.setLines(1);
		editText.setSingleLine();
		editText.setText(source.sourceName);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any IME action bit counts as confirmation; returning false leaves the editor's
				// default handling in place.
				if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
					Logger.log("-----DONE pressed");
					String txt = editText.getText().toString().trim();
					renamePlaylist(source, txt);
					editDialog.dismiss();
					editDialog = null;
					InputMethodManager mgr = (InputMethodManager) context.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
				return false;
			}
		});
		builder.setView(editText);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				String txt = editText.getText().toString().trim();
				renamePlaylist(source, txt);
				editDialog = null;
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				editDialog = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

				editDialog = null;
			}
		});
		// editDialog is assigned here, and the IME action path needs it set because that path
		// dismisses it.
		editDialog = builder.show();
		editText.requestFocus();
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	// The trimmed name must be non-empty, and findPlaylistByName must return null for it. Either
	// failure shows a warning and leaves the playlist unchanged. For example, "  Road Trip " is
	// stored as "Road Trip".
	final void renamePlaylist(TrackSource source, String newName) {
		final String validatedNewName = newName.trim();
		if (validatedNewName.length() == 0) {
			MainActivity.getInstance().showAlert("Warning", "Invalid name!");
		} else if (AppContext.getInstance().findPlaylistByName(validatedNewName) != null){
			MainActivity.getInstance().showAlert("Warning", "A Playlist with name \"" + validatedNewName + "\" is already existence.");
		} else {
			source.sourceName = validatedNewName;
			AppContext.getInstance().savePlaylists();
			notifyDataSetChanged();
		}
	}
	
	// Stops the loader and releases it; nothing here creates a new one. Errors during stop are
	// ignored.
	public final void cancelLoading() {
		try{
			if (imageLoader != null) {
				imageLoader.stop();
				imageLoader = null;
			}
		}catch(Throwable e){
			
		}
	}
}
