/*
 * An album result: a TrackSource of type 5 named "itunes".
 */
package com.caltatro.musictube.data;

public final class Album extends TrackSource {
	public String artworkUrl;
	public String releaseDate;
	public String artistName;

	public Album() {
		super(5, "itunes");
	}
}
