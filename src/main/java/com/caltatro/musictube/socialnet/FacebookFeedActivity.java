/*
 * Shares a track as a post on the user's Facebook feed. `share` posts at once when the active
 * session is open and already holds the publish permission. Otherwise it parks the track in the
 * static `pendingTrack`, starts this activity and reports `null` to its caller. The activity opens
 * the session, and its status callback drives `resumeShare`. That method asks for the publish
 * permission if needed, posts the track, shows the result as a toast and finishes. Every lifecycle
 * event and activity result is forwarded to the `UiLifecycleHelper` so the session can run its
 * login and permission dialogs.
 */
package com.caltatro.musictube.socialnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFeedActivity extends Activity {
    /**
     * Permissions a session must hold before posting; `hasAllPermissions` requires every entry to
     * be present.
     */
    private static final List<String> publishPermissions = Arrays.asList("publish_actions");
    private UiLifecycleHelper lifecycleHelper;
    /**
     * True while a publish-permission request is outstanding, so that only then does a token
     * update resume the share; it is saved and restored across activity recreation.
     */
    boolean pendingPublishReauthorization;
    /**
     * Static so the track survives from `share` into the activity it starts; `resumeShare` clears
     * it once the post is sent, and a null value makes the activity simply finish.
     */
    static Track pendingTrack;
    private boolean sharePending = false;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

    public interface ShareCallback {
        public void onResult(String err);
    }

    public static void share(ShareCallback shareCallback, Track track) {
        Session activeSession = Session.getActiveSession();
        boolean canPost = false;
        // A missing or unopened session leaves `canPost` false and sends the share through the
        // activity.
        if (activeSession != null) {
            boolean isOpened = activeSession.isOpened();
            if (isOpened) {
                List<String> permissions = activeSession.getPermissions();
                canPost = hasAllPermissions(publishPermissions, permissions);
            }
        }
        
        if (canPost) {
            publishFeedPost(shareCallback, track);
        } else {
        	// Log in and ask for permissions in a separate activity, which posts when done
        	FacebookFeedActivity.pendingTrack = track;
			AppContext.getInstance().openingOwnScreen = true;
            Intent intent = new Intent(MainActivity.getInstance(), FacebookFeedActivity.class);
            MainActivity.getInstance().startActivity(intent);
    		// `null` is reported immediately because the outcome is shown later by the activity as
    		// a toast, not through this callback.
    		shareCallback.onResult(null);
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_activity);
        lifecycleHelper = new UiLifecycleHelper(this, statusCallback);
        lifecycleHelper.onCreate(savedInstanceState);
        // The session is opened only on first creation; on recreation the pending flag is restored
        // and the helper restores the session state.
        if (savedInstanceState != null) {
            pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
        } else {
        	// Passing true allows the login UI to appear; state changes arrive in
        	// `statusCallback`.
        	Session.openActiveSession(this, true, statusCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
        lifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the session complete the login or permission dialog it
        // launched, which in turn fires the status callback.
        lifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty required collection yields true; for example, required `[publish_actions]` against
     * held `[email]` returns false on the first item.
     */
    private static boolean hasAllPermissions(Collection<String> requiredPermission, Collection<String> hasPermissions) {
        for (String requireItem : requiredPermission) {
            if (!hasPermissions.contains(requireItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts asynchronously to the current user's feed; with no active session nothing is sent and
     * the callback is not invoked.
     */
    private static void publishFeedPost(final ShareCallback shareCallback, Track track) {
        Session session = Session.getActiveSession();
        if (session != null) {
            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // Declared outside the try so the catch blocks can report the server's error
                    // message in preference to the exception's.
                    FacebookRequestError error = null;
                    try {
                        error = response.getError();
                        GraphObject graphObject = response.getGraphObject();
                        // When the response has no graph object this throws
                        // `NullPointerException`, which the general catch turns into the request
                        // error's message or the fixed unknown-error text.
                        JSONObject jsonObject = graphObject.getInnerJSONObject();
                        // A body without an "id" field throws `JSONException`, whose message is
                        // reported directly.
                        String postId = jsonObject.getString("id");
                    } catch (JSONException e) {
                        shareCallback.onResult(e.getMessage());
                        return;
                    } catch (Exception e) {
                        if (error != null) {
                            shareCallback.onResult(error.getErrorMessage());
                        } else if (e instanceof NullPointerException) {
                            shareCallback.onResult("Unknow error.");
                        } else {
                            shareCallback.onResult(e.getMessage());
                        }
                        return;
                    }
                    // Reached only when the response parsed; an attached error still wins over the
                    // success text.
                    if (error != null) {
                        shareCallback.onResult(error.getErrorMessage());
                    } else {
                        shareCallback.onResult("Shared success.");
                    }
                }
            };

            // The shared link carries the track id after `AppContext` resolves it.
            String sharableYTUrl = "http://share.example/share/?v=" + AppContext.getInstance().resolveId(track.trackId);

            Bundle postParams = new Bundle();

            postParams.putString("name", track.trackName);
            postParams.putString("caption", track.artistName);
            postParams.putString("description", track.title);
            postParams.putString("link", sharableYTUrl);
            postParams.putString("picture", track.getThumbnailUrl());
            postParams.putString("playsong", "1");

            // POST to the "me/feed" edge of the signed-in user, with the bundle as form
            // parameters.
            Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        public final void call(Session session, SessionState state, Exception exception) {
            // A cancelled login or permission dialog just closes the activity, with no toast.
            if (exception != null && exception instanceof FacebookOperationCanceledException) {
                finish();
                return;
            }
            // After a permission request, the token update resumes the share; this state is
            // neither `OPENED` nor closed, so the method then returns at the open-state check
            // below.
            if (pendingPublishReauthorization && state == SessionState.OPENED_TOKEN_UPDATED) {
                resumeShare();
            }
            // A freshly opened session means login finished, so the share continues.
            if (state == SessionState.OPENED) {
                resumeShare();
                return;
            }
            // Opening or other open states wait for the next callback.
            if (!state.isClosed()) {
                return;
            }
            // A closed session while a track is still waiting ends the flow with a toast before
            // finishing.
            if (pendingTrack != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Toast.makeText(FacebookFeedActivity.this, "Network error.", Toast.LENGTH_SHORT).show();
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                });
            }
            finish();
        }
    }

    boolean pendingAnnounce = false;

    /**
     * Called from the status callback; because `pendingTrack` is cleared after posting, a later
     * callback finishes the activity instead of posting twice.
     */
    private void resumeShare() {
        if (pendingTrack == null) {
			finish();
			return;
		}
        // Reset before the check so it is true only while a new permission request is in flight.
        pendingPublishReauthorization = false;
        
        boolean canPost = true;
        Session session = Session.getActiveSession();
        // With no active session the permission check is skipped.
        if (session != null) {
            List<String> permissions = session.getPermissions();
            canPost = hasAllPermissions(publishPermissions, permissions);
            if (!canPost) {
                // Request publish permissions
                pendingPublishReauthorization = true;
                // Returns here; the status callback re-enters this method with
                // `OPENED_TOKEN_UPDATED` once the permission is granted.
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, publishPermissions));
                return;
            }
        }
            
        // Whatever the result, the callback toasts it and finishes the activity on the UI thread.
        publishFeedPost(new ShareCallback() {
            @Override
            public void onResult(final String err) {
                // toast
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                        	Toast.makeText(FacebookFeedActivity.this, err, Toast.LENGTH_SHORT).show();
                        } catch (Throwable e) {
                            // ignore
                        }
                        finish();
                    }
                });
            }
        }, pendingTrack);
        pendingTrack = null;
    }

    /**
     * Ends the Facebook login; when no session exists, one is created against the main activity so
     * cached token information can still be cleared, and the active session is null afterwards in
     * both branches.
     */
    public static void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			session = new Session(MainActivity.getInstance());
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
        Session.setActiveSession(null);
    }
}
