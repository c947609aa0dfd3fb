/*
 * Binds each Track of the source to a chart row. Each row gets a thumbnail from the disk cache or
 * a queued load, the name, album, artist and genre text, an add-to-playlist button tagged with the
 * track, and the inherited download-state display. Each screen class uses a single row layout, so
 * any recycled view is reused as it is.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import app.codec.DownloadListener;
import app.codec.Logger;

/**
 * Rows of a chart list (the top 100, a genre, a collection) built on SongAdapter, which supplies
 * the image queue, the click listener and the download-state drawing.
 */
public final class TopSongAdapter extends SongAdapter {
	
	final int viewTypeId = 1234;
	
	/**
	 * The context argument is not passed on; only the source and the listener reach SongAdapter.
	 */
	public TopSongAdapter(Context context, TrackSource source, DownloadListener l){
		super(source, l);
	}
	
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// This runs on every bind while the condition holds, so setListener is called again for
		// the same adapter each time.
		if (MainActivity.getInstance().shouldShowInterstitial()){
			AppContext.getInstance().downloadManager.setListener(this);
		}
		
		if (view == null) {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			if (MainActivity.getInstance().isSmallDisplay()){
				view = inflater.inflate(R.layout.row_top_song_small, null);
			}else if(MainActivity.getInstance().isSmallPhone()){
				view = inflater.inflate(R.layout.row_top_song_middle, null);
			}else{
				view = inflater.inflate(R.layout.row_top_song, null);
			}
		} 

		// When getItem returns null, the view is returned as inflated or recycled, without
		// rebinding.
		Track track = (Track) getItem(position);
		if (track != null) {
			
			
			final ImageView imgView = (ImageView) view.findViewById(R.id.row_thumb);
			final String fileNameKey = AppContext.getInstance().resolveId(
					track.trackId);
			Logger.log("============"+fileNameKey);
			// A cache hit clears the view's tag and shows the bitmap. A miss shows the default and
			// queues a load in the inherited imageCache, saved under the key resolved from
			// trackId.
			Bitmap bmp = Logger.loadBitmap(AppConfig.cacheDir, fileNameKey);
			if (bmp != null) {
				imgView.setTag(null);
				imgView.setImageBitmap(bmp);
			} else {
				imgView.setImageResource(R.drawable.thumb_default);
				ImageLoadRequest req = new ImageLoadRequest(imgView,
						track.getThumbnailUrl());
				req.setCacheName(fileNameKey);
				imageCache.enqueue(req);
			}
			
			TextView songName = (TextView) view.findViewById(R.id.row_name);
			TextView albumName = (TextView) view.findViewById(R.id.row_album);
			TextView artistName = (TextView) view.findViewById(R.id.row_artist);
			TextView genre = (TextView) view.findViewById(R.id.row_genre);

			songName.setText(track.trackName);
			albumName.setText(track.albumName);
			artistName.setText(track.artistName);
			genre.setText(track.genre);
			
			Button button = (Button) view.findViewById(R.id.button_add_playlist);
			
			// The inherited onClick reads the track back from this tag.
			button.setTag(track);
			button.setOnClickListener(this);
			
			updateDownloadState(view, track);
			
			// While an interstitial is due, every row uses the light shade; otherwise rows
			// alternate.
			if (MainActivity.getInstance().shouldShowInterstitial()){
				view.setBackgroundColor(0xFFF5F5F5);
			}else{
				if (position % 2 == 1) {
					view.setBackgroundColor(0xFFF5F5F5);
				} else {
					view.setBackgroundColor(0xFFE9EAEC);
				}
			}
			
		}
		return view;
	}
	
	@Override
	protected final void finalize() throws Throwable {
		Log.e("-", "AdapterSongList RELEASED");
		super.finalize();
	}
}
