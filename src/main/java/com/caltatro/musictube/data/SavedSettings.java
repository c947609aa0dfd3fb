/*
 * Keeps account and preference values in the binary file fileName under AppConfig.filesPath.
 * Records begin with the marker 126, and load must read fields in exactly the order save writes
 * them.
 */
package com.caltatro.musictube.data;

import app.codec.ByteReader;
import app.codec.ByteWriter;
import app.codec.FileUtil;

import com.caltatro.musictube.AppConfig;

public final class SavedSettings {
	public static String fileName = "movie.acc";
	public String accountName;
	public String sessionKey;
	public String refreshToken;
	public String displayName;
	public int sortMode;
	public int viewMode;
	public String language;
	public boolean autoPlay;
	public boolean wifiOnly;
	public String region;
	/**
	 * Neither load nor save sets this; reset clears it.
	 */
	public boolean loaded = false;
	public String pictureUrl; // from the account's user info; not saved

	public final void load() {
		// accountName is cleared first, so a missing file or wrong marker leaves it null while
		// every other field keeps its previous value.
		accountName = null;
		ByteReader reader = FileUtil.readFile(AppConfig.filesPath, fileName);
		// Files whose first int is not 126 are ignored entirely.
		if (reader != null && reader.readInt() == 126) {
			accountName = reader.readString();
			sessionKey = reader.readString();
			refreshToken = reader.readString();
			language = reader.readString();
			displayName = reader.readString();

			sortMode = reader.readInt();
			viewMode = reader.readInt();
			autoPlay = reader.readBoolean();
			wifiOnly = reader.readBoolean();
			region = reader.readString();
		}
	}

	public final void save() {
		ByteWriter writer = new ByteWriter(1024);
		writer.writeInt(126);
		writer.writeString(accountName);
		writer.writeString(sessionKey);
		writer.writeString(refreshToken);
		writer.writeString(language);
		writer.writeString(displayName);
		writer.writeInt(sortMode);
		writer.writeInt(viewMode);
		writer.writeBoolean(autoPlay);
		writer.writeBoolean(wifiOnly);
		writer.writeString(region);
		FileUtil.writeFile(writer, AppConfig.filesPath, fileName);
	}

	/**
	 * Clears account and flag fields only; sortMode, viewMode and language stay, and nothing is
	 * written until save is called.
	 */
	public final void reset() {
		accountName = null;
		sessionKey = null;
		refreshToken = null;
		displayName = null;
		autoPlay = false;
		loaded = false;
		wifiOnly = false;
		region = null;
	}
}
