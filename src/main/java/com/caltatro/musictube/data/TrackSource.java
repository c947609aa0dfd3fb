package com.caltatro.musictube.data;

import com.caltatro.musictube.MainActivity;

import java.util.Vector;

/**
 * Source of music tracks, such as an album
 */
public class TrackSource {
	/**
	 * Allows a class to listen for change in the content
	 * 
	 */
	public interface ChangeListener {
		/**
		 * Triggered when the Track content changes, in the UI thread.
		 */
		public void onChanged();
	}
	
	/**
	 * Named list of tracks that notifies a listener on each change.
	 */
	public String sourceName;
	public boolean isDownloads = false;
	public Vector<Track> tracks = new Vector<Track>(10);
	public int searchType;
	
	public String description;
	public String genre;
	public ChangeListener listener;
	public String collectionId;
	
	public TrackSource(int type, String name) {
		searchType = type;
		sourceName = name;
	}
	
	/**
	 * Null is ignored; otherwise the track's queue count is raised before it is added.
	 */
	public final void addTrack(Track track) {
		if(track != null) {
			track.queueCount++;
			tracks.add(track);
			notifyListener();
		}
	}
	
	/**
	 * Notifies even when the track was not in the list; queueCount is not lowered.
	 */
	public final void removeTrack(Track track) {
		tracks.remove(track);
		notifyListener();
	}
	
	// Utility functions
	private void notifyListener() {
		if(listener != null) {
			MainActivity.getInstance().runOnUiThreadSafely(new Runnable() {
				public void run() {
					try {
						listener.onChanged();
					} catch (Throwable t) { }
				}
			});
		}
	}
}
