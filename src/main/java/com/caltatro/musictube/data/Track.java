/*
 * Holds one track's metadata, filled either by MusicSearcher's parsers or by readFrom. writeTo
 * emits a binary record starting with version marker 2001, and readFrom accepts that layout as
 * well as older ones with or without a marker. copy makes a field-by-field shallow copy, which
 * clone also returns.
 */
package com.caltatro.musictube.data;

import android.graphics.Bitmap;

import com.caltatro.musictube.AppContext;
import com.google.gdata.data.youtube.VideoEntry;

import java.util.Vector;

import app.codec.ByteReader;
import app.codec.ByteWriter;

public final class Track {
	public String trackId;

	public int index;

	public String artistId;

	public String trackName;

	public String albumName;

	public long fileSize;

	public String streamUrl;

	public String artworkUrl;

	public String largeArtworkUrl;

	public int durationSeconds;

	public String artistName;

	public String composer;

	public String genre;

	public String title;

	public int rating;

	public String previewUrl;

	public String cacheKey;

	public Bitmap thumbnail;

	public int bitrate;

	public Vector<String> tags;

	public Vector<String> keywords;

	public String localPath;

	public boolean isFavorite;

	public String lyricsUrl;

	public int sortOrder;

	public long lastModified;

	public int playCount;

	public boolean isPlaying;

	public boolean isStarred;

	public VideoEntry videoEntry;

	public String albumArtist;

	public String copyright;

	public boolean isExplicit;

	public int trackNumber;

	public int discNumber;

	public int discCount;

	public int trackCount;

	public String releaseDate;

	/**
	 * Set to true by every MusicSearcher parser.
	 */
	public boolean fromSearch = false;

	/**
	 * Incremented each time TrackSource.addTrack adds this track.
	 */
	public int queueCount;

	public int priority;

	public int position;

	public boolean isSaved;

	public boolean isCached;

	public int likes, dislikes;

	public boolean blocked, restricted;

	public String editUrl, plainTitle;

	public boolean forceEmbedded, refreshPending;

	public Object mediaInfo;

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Order of choice: largeArtworkUrl when useLargeArtwork is 0 and the URL is non-empty, then a
	 * non-empty artworkUrl, and otherwise a thumbnail URL built from resolveId(trackId).
	 */
	public final String getThumbnailUrl() {
		if (AppContext.getInstance().versionConfig.useLargeArtwork == 0 && this.largeArtworkUrl != null
				&& this.largeArtworkUrl.length() > 0) {
			return this.largeArtworkUrl;
		} else if (this.artworkUrl != null && this.artworkUrl.length() > 0) {
			return this.artworkUrl;
		}
		return String.format("https://i1.ytimg.com/vi/%s/mqdefault.jpg",
				AppContext.getInstance().resolveId(this.trackId));
	}

	public final void writeTo(ByteWriter writer) {
		// readFrom treats 2000 to 2020 as a version marker. 2001 makes it read the trailing
		// localPath, playCount, lastModified and sortOrder fields.
		writer.writeInt(2001);
		writer.writeString(this.trackId);
		if (this.artistId != null) {
			writer.writeString(this.artistId);
		} else {
			// A null artistId is written as "-", and readFrom returns "-", not null.
			writer.writeString("-");
		}
		writer.writeString(this.trackName);
		writer.writeString(this.title);
		writer.writeString(this.albumName);
		writer.writeString(this.artworkUrl);
		writer.writeString(previewUrl);

		writer.writeInt(durationSeconds);
		writer.writeString(artistName);
		writer.writeString(composer);
		writer.writeString(genre);
		writer.writeInt(rating);
		// fileSize and lastModified are narrowed to 32 bits. For example, a fileSize of
		// 3,000,000,000 reads back as -1,294,967,296.
		writer.writeInt((int) fileSize);
		writer.writeInt(bitrate);

		writer.writeBoolean(isSaved);
		
		writer.writeString(localPath);
		writer.writeInt(playCount);
		writer.writeInt((int) lastModified);
		writer.writeInt(sortOrder);

	}

	public final void readFrom(ByteReader reader) {
		int version = reader.readInt();
		// A first int outside the marker range belongs to an unversioned record, so the reader
		// steps back one int and reads trackId from there.
		if (version < 2000 || version > 2020) {
			// not a version marker: step back over the int just read
			reader.skip(-4);
		}

		trackId = reader.readString();
		artistId = reader.readString();
		trackName = reader.readString();
		title = reader.readString();
		albumName = reader.readString();
		artworkUrl = reader.readString();
		previewUrl = reader.readString();
		durationSeconds = reader.readInt();
		artistName = reader.readString();
		composer = reader.readString();
		genre = reader.readString();
		rating = reader.readInt();
		// Any rating above 100 is replaced by 95.
		if (rating > 100) {
			rating = 95;
		}

		fileSize = reader.readInt();
		bitrate = reader.readInt();

		// Marker 2000 adds only isSaved, and 2001 or later adds the four trailing fields.
		// Unversioned records stop after bitrate.
		if (version >= 2000 && version < 2100) {

			if (version >= 2000) {
				isSaved = reader.readBoolean();
			}

			if (version >= 2001) {
				localPath = reader.readString();
				playCount = reader.readInt();
				lastModified = reader.readInt();
				sortOrder = reader.readInt();
			}
		}
	}

	/**
	 * Tracks match by trackId alone; null or a non-Track argument gives false.
	 */
	public final boolean isSameTrack(Object other) {
		if (other == null || !(other instanceof Track)) {
			return false;
		}

		Track otherTrack = (Track) other;
		return trackId.compareTo(otherTrack.trackId) == 0;
	}

	/**
	 * Matches the title "private video" without regard to case.
	 */
	public final boolean isPrivateVideo() {
		return title != null && title.compareToIgnoreCase("private video") == 0;
	}

	/**
	 * Shallow copy: tags, keywords, thumbnail, videoEntry and mediaInfo stay shared with the
	 * original.
	 */
	public final Track copy() {
		Track copy = new Track();
		copy.trackId = trackId;
		copy.index = index;
		copy.artistId = artistId;
		copy.trackName = trackName;
		copy.albumName = albumName;
		copy.fileSize = fileSize;
		copy.streamUrl = streamUrl;
		copy.artworkUrl = artworkUrl;
		copy.largeArtworkUrl = largeArtworkUrl;
		copy.durationSeconds = durationSeconds;
		copy.artistName = artistName;
		copy.composer = composer;
		copy.genre = genre;
		copy.title = title;
		copy.rating = rating;
		copy.previewUrl = previewUrl;
		copy.cacheKey = cacheKey;
		copy.thumbnail = thumbnail;
		copy.bitrate = bitrate;
		copy.tags = tags;
		copy.keywords = keywords;
		copy.localPath = localPath;
		copy.isFavorite = isFavorite;
		copy.lyricsUrl = lyricsUrl;
		copy.sortOrder = sortOrder;
		copy.lastModified = lastModified;
		copy.playCount = playCount;
		copy.isPlaying = isPlaying;
		copy.isStarred = isStarred;
		copy.videoEntry = videoEntry;

		copy.albumArtist = albumArtist;
		copy.copyright = copyright;
		copy.isExplicit = isExplicit;
		copy.trackNumber = trackNumber;
		copy.discNumber = discNumber;
		copy.discCount = discCount;
		copy.trackCount = trackCount;
		copy.releaseDate = releaseDate;
		copy.fromSearch = fromSearch;
		copy.queueCount = queueCount;
		copy.priority = priority;
		copy.position = position;
		copy.isSaved = isSaved;
		copy.isCached = isCached;
		copy.likes = likes; copy.dislikes = dislikes; copy.blocked = blocked; copy.restricted = restricted;
		copy.editUrl = editUrl; copy.plainTitle = plainTitle;
		copy.forceEmbedded = forceEmbedded; copy.refreshPending = refreshPending; copy.mediaInfo = mediaInfo;

		return copy;
	}

}
