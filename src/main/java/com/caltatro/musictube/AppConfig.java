package com.caltatro.musictube;

/**
 * Folders and addresses of the app. MainActivity sets the folders at start; a folder is null
 * when its storage is not mounted.
 */
public final class AppConfig {
	/**
	 * Each folder stays null while its storage is not mounted; FileUtil treats a null folder as
	 * absent.
	 */
	public static String externalPath, storagePath, appPath, dataPath, tempPath, top100Path, categoriesPath;
	/** Thumbnail cache. */
	public static String cacheDir;
	public static String downloadDir;
	/** Folder of the private settings file. */
	public static String filesPath;
	public static String helpUrl = "http://content.example/musictube20/help.html";
	public static String key = "";
}
