/*
 * Shows a page loaded from the version config's URL and offers two ways forward. The done button
 * goes straight back to MainActivity with the background-play action. The got-it button first sets
 * and saves the backgroundPlay option, then does the same. showWarningIfNeeded is the entry point:
 * it opens this screen only while that option is off, and returns whether it did.
 */
package com.caltatro.musictube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class PlayBackgroundWarningActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_background_warn);

		WebView mWebView = (WebView) findViewById(R.id.webView1);

		String warningUrl =  AppContext.getInstance().versionConfig.backgroundWarningUrl;
		mWebView.loadUrl(warningUrl);

		findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playInBackground();
			}
		});
		findViewById(R.id.button_got_it).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				acceptWarningAndPlay();
			}
		});
	}

	final void playInBackground() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction("com.caltatro.musictube.ACTION_PLAY_IN_BACKGROUND");
		startActivity(intent);
		finish();
	}
	
	final void acceptWarningAndPlay() {
		// Saved before the relaunch, so later showWarningIfNeeded calls return false and skip this
		// screen.
		AppContext.getInstance().backgroundPlay = true;
		AppContext.getInstance().saveOptions();
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction("com.caltatro.musictube.ACTION_PLAY_IN_BACKGROUND");
		startActivity(intent);
		finish();
	}
	
	/**
	 * Returns true when the warning screen was launched, and false when backgroundPlay is already
	 * set.
	 */
	public static boolean showWarningIfNeeded() {
		if (!AppContext.getInstance().backgroundPlay) {
			Intent intent = new Intent(MainActivity.getInstance(), PlayBackgroundWarningActivity.class);
			MainActivity.getInstance().startActivity(intent);
			return true;
		}
		return false;
	}
}
