/*
 * Shares a track to Twitter as a status containing a link built from the track id. `share` stores
 * the preferences and track in static fields; if the preferences mark the user as logged in, it
 * posts on a background thread, otherwise it starts this activity and reports `null`. For a login,
 * a background thread obtains an OAuth request token and loads the authorisation page in a
 * `WebView`. When the page redirects to the callback URL, the verifier is exchanged for an access
 * token on another thread, the token is saved to the preferences, and the track is posted. Posting
 * builds a fresh client from the stored token, and most failures clear the saved login.
 */
package com.caltatro.musictube.socialnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.codec.Logger;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.SignalKeys;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.ContentContainer;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterCardActivity extends Activity {

    public interface ShareCallback {
        public void onResult(String err);
    }

    ProgressDialog progressDialog;
    ContentContainer loginView;
    /**
     * Ensures the verifier is exchanged at most once per opened login page, even if the callback
     * URL finishes loading again.
     */
    boolean tokenHandled;
    WebView webView;
    /**
     * Set by the login thread and read by the token exchange, so both must come from the same
     * login attempt.
     */
    static Twitter twitter;
    static RequestToken requestToken;
    /**
     * Set by `share` before this activity starts; `isLoggedIn` and the token helpers read it, so
     * `share` must run first.
     */
    static SharedPreferences prefs;
    static Track track;

    public static void share(ShareCallback shareCallback, SharedPreferences prefs, Track track) {
        TwitterCardActivity.prefs = prefs;
        TwitterCardActivity.track = track;
        if (isLoggedIn()) {
            postInBackground(shareCallback);
        } else {
        	// Log in through a separate activity, which posts when done
			AppContext.getInstance().openingOwnScreen = true;
            Intent intent = new Intent(MainActivity.getInstance(), TwitterCardActivity.class);
            MainActivity.getInstance().startActivity(intent);
    		// `null` is returned right away; the activity reports the real result itself.
    		shareCallback.onResult(null);
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container shows a progress indicator first and later hosts the login `WebView`.
        this.loginView = new ContentContainer (this, null);
        setContentView(loginView);
        this.loginView.showProgress();

        if (!isLoggedIn()) {
			if (!isLoggedIn()) {
				// Network calls cannot run on the main thread, so the request token is fetched on
				// a new thread.
				new Thread() {
					@Override
					public void run() {
						super.run();
						ConfigurationBuilder cb = new ConfigurationBuilder();
						cb.setOAuthConsumerKey(AppContext.getInstance().developerKeys.twitterConsumerKey);

						cb.setOAuthConsumerSecret(AppContext.getInstance().developerKeys.twitterConsumerSecret);

						Configuration configuration = cb.build();
						twitter = new TwitterFactory(configuration).getInstance();

						try {
							// The callback URL given here is the prefix `onPageFinished` watches
							// for to detect the end of the login.
							requestToken = twitter.getOAuthRequestToken("twifj://twitterfj");
							String authUrl = requestToken.getAuthorizationURL();
							Logger.log("XXXX: " + authUrl);
							// The page is loaded through `runOnUiThread` because the `WebView`
							// must be created on the UI thread.
							loadAuthPage(authUrl);
						} catch (final TwitterException e) {
							e.printStackTrace();
							final String message = e.getMessage();
							// A failed token request shows the message and closes the activity.
							TwitterCardActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									try {
										Toast.makeText(TwitterCardActivity.this, message, Toast.LENGTH_LONG).show();
										TwitterCardActivity.this.finish();
									} catch (Throwable e) {
										// ignore
									}
								}
							});
						}
					}
				}.start();
			} else {
				showToast("Already Logged into twitter", Toast.LENGTH_LONG);
			}
        } else {
            // With a stored login the activity skips the web page and posts straight away.
            showProgressAndShare();
        }
    }

    private static boolean isLoggedIn() {
        // The flag is written after a successful token exchange and removed by `clearLogin`.
        return prefs.getBoolean("isTwitterLogedIn1", false);
    }

    // Progress Dialog
    void showProgressAndShare() {
        // Safe to call from the login background thread, since the dialog is built on the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    progressDialog = new ProgressDialog(TwitterCardActivity.this);
                    progressDialog.setMessage("Sharing to Twitter...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Throwable e) {
                    // ignore
                }
            }
        });

        // The post runs right after the dialog is queued; the callback shows the result as a
        // toast, dismisses the dialog and finishes the activity whatever the result.
        postInBackground(new ShareCallback() {
            @Override
            public void onResult(final String err) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // `err` is `null` when posting threw unexpectedly; then only the
                            // dialog is dismissed.
                            if (err != null)
                                Toast.makeText(TwitterCardActivity.this, err, Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Anything thrown by `buildShareText` or `postStatus` is caught and leaves `err` null, so the
     * callback runs exactly once, on this background thread.
     */
    private static void postInBackground(final ShareCallback shareCallback) {
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                try {
                    err = postStatus(buildShareText());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                shareCallback.onResult(err);
            }
        }).start();
    }

    /**
     * Returns the text to show the user; the client is rebuilt from the stored token on each call
     * instead of reusing the static login client.
     */
    protected static String postStatus(String message) {
        String reason = null;

        try {

            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(AppContext.getInstance().developerKeys.twitterConsumerKey);

            builder.setOAuthConsumerSecret(AppContext.getInstance().developerKeys.twitterConsumerSecret);

            // Access Token
            String token = prefs.
                    getString("oauth_token", "");
            // Access Token Secret
            String tokenSecret = prefs.
                    getString("oauth_token_secret", "");

            // Missing preferences give empty token strings, which fail at the server.
            AccessToken accessToken = new AccessToken(token, tokenSecret);
            Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

            // Update status
            Status response = twitter.updateStatus(message);

            Logger.SYSLOG("Status", "> " + response.getText());
            reason = "Shared success.";
            
        } catch (TwitterException e) {
            // Error in updating status
            Logger.SYSLOG("Twitter Update Error", e.getMessage());
            // For error code 187 the server's message is reported and the login kept; any other
            // Twitter error clears the stored login, so the next share goes through the login page
            // again.
            if (e.getErrorCode() == 187) {
            	reason = e.getErrorMessage();
            } else {
            	clearLogin(prefs);
                reason = "Share failed.";
			}
        }
        return reason;
    }

    final void showToast(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TwitterCardActivity.this, message, duration).show();
            }
        });
    }

    public static void clearLogin(SharedPreferences prefs) {
        // Clear the shared preferences which store the twitter login
        // information

        SharedPreferences.Editor e = prefs.edit();
        e.remove("oauth_token");
        e.remove("oauth_token_secret");
        // Removing this flag makes `isLoggedIn` false.
        e.remove("isTwitterLogedIn1");
        e.commit();
        // Clear the browser login cookies.
        CookieSyncManager.createInstance(MainActivity.getInstance());
        // The web cookies are cleared as well, so the login page asks for credentials again
        // instead of reusing the browser session.
        CookieManager.getInstance().removeAllCookie();
    }

    final void loadAuthPage(final String authUrl) {
        runOnUiThread(new Runnable() {
            public void run() {
                openLoginPage(authUrl);
            }
        });
    }

	/**
	 * The format comes from the signal config, with a built-in fallback; `%s` receives the track
	 * id, so id "abc" gives "...?v=abc".
	 */
	static String buildShareText() {
		String signalUrl = AppContext.getInstance().getSignalConfig().getString(SignalKeys.urlTwitter);
		if (signalUrl==null || signalUrl.length()==0) {
			signalUrl="http://share.example/share/?v=%s";
		}
		return String.format(signalUrl, track.trackId);
	}

    /**
     * Hides the progress indicator after each page load of the login view.
     */
    final void refreshView() {
        runOnUiThread(new Runnable() {
            public void run() {
                loginView.hideProgress();
            }
        });
    }

    final void openLoginPage(String url) {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        loginView.removeAllViews();
        loginView.addView(webView);
        loginView.showProgress();

        // Reset for each login page so its callback can be handled once.
        tokenHandled = false;

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("oauth", "onPageStarted : " + url + " handled = " + tokenHandled);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("oauth", "onPageFinished : " + url + " handled = " + tokenHandled);
                refreshView();
                // The redirect to the callback scheme marks the end of the user's authorisation.
                if (url.startsWith("twifj://twitterfj")) {
                    // The callback URL was reached; keep the login web view
                    // invisible
                    webView.setVisibility(View.INVISIBLE);
                    if (!tokenHandled) {
                        Uri uri = Uri.parse(url);
                        // Null when the parameter is absent; the exchange then fails and the catch
                        // block shows the error and finishes.
                        final String verifier = uri.getQueryParameter("oauth_verifier");
                        tokenHandled = true;
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    System.out.println("after login");
                                    // Uses the request token obtained by the same login thread in
                                    // `onCreate`.
                                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                                    String screenname = accessToken.getScreenName();

                                    SharedPreferences.Editor e = prefs.edit();
                                    e.putString("oauth_token", accessToken.getToken());
                                    e.putString("oauth_token_secret", accessToken.getTokenSecret());
                                    e.putString("tt_screenname", screenname);
                                    // The login flag is committed together with the tokens, so
                                    // `isLoggedIn` never sees a flag without them.
                                    e.putBoolean("isTwitterLogedIn1", true);
                                    e.commit();

                                    Logger.SYSLOG("Twitter OAuth Token", "> received for " + screenname);

                                    long userID = accessToken.getUserId();
                                    // This lookup only feeds the log; if it fails, the login is
                                    // already saved but the activity finishes without sharing.
                                    User user = twitter.showUser(userID);
                                    String username = user.getName();

                                    Logger.SYSLOG("UserID: ", "userID: " + userID + username);
                                    final String userDetails = "<b>Welcome " + username + "</b>";
                                    Logger.SYSLOG("Welcome:", "Thanks:" + Html.fromHtml(userDetails));
                                    // Callable from this thread because it posts its UI work and
                                    // starts its own posting thread.
                                    showProgressAndShare();
                                } catch (Exception e) {
                                    showToast(e.getMessage(), Toast.LENGTH_SHORT);
                                    Logger.SYSLOG("Twitter Login Error", "> " + e.getMessage());
                                    e.printStackTrace();
                                    TwitterCardActivity.this.finish();
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        webView.loadUrl(url);
    }
}
