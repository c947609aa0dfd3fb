/*
 * Hosts an OAuth web view for account sign-in and closes itself when the view reports event code
 * 1700. start opens this screen from the running MainActivity.
 */
package com.caltatro.musictube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.codec.DownloadListener;
import app.oauth.OAuthWebView;

public class YoutubeSigninActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DownloadListener l = new DownloadListener() {
            @Override
            public void onEvent(Object o, int e, int messageCode, Object arg) {
                // Every other event code is ignored, so the screen stays open until that event
                // arrives or the user leaves it.
                if (e == 1700) {
                    onSignedIn();
                }
            }
        };

        OAuthWebView w = new OAuthWebView(this, l);
        setTitle("Sign In YouTube");
        setContentView(w);
    }

    final void onSignedIn() {
        finish();
    }

    public static void start() {
        // Sets openingOwnScreen before the sign-in screen opens.
        AppContext.getInstance().openingOwnScreen = true;
        // Needs a live MainActivity instance, and a null one makes this throw.
        Intent i = new Intent(MainActivity.getInstance(), YoutubeSigninActivity.class);
        MainActivity.getInstance().startActivity(i);
    }
}
