/*
 * Plain holder for one artist result, filled by the artist-search parser.
 */
package com.caltatro.musictube.data;

public final class Artist {
	public String artistId;
	public String artistName;
	public String genre;
}
