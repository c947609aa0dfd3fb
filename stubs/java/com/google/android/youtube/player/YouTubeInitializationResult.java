/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the results the code
 * compares against, and a plain dialog naming the result.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SUCCESS, CLIENT_LIBRARY_UPDATE_REQUIRED;

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(name()).create();
	}
}
