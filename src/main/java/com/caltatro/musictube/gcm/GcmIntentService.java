/*
 * Handles GCM intents passed over by GcmBroadcastReceiver, on the IntentService worker thread.
 * Send-error and deleted-message events are ignored. A data message waits about 25 seconds and
 * then, if it carries an "id" extra, posts a status-bar notification whose tap opens MainActivity
 * with the message's id, type and title. Every intent, handled or not, is released through
 * completeWakefulIntent at the end.
 */
package com.caltatro.musictube.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Intent Service gửi thông báo lên thanh trạng thái
     */
    public static final int NOTIFICATION_ID = 123;
    public static final String TAG = "MovieTube";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        // The name is given to the IntentService worker thread, which processes intents one at a
        // time.
        super("GcmIntentService");
    }

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // Intents with empty extras skip all handling and go straight to being released.
        if (!extras.isEmpty()) {
            // Send-error and deleted-message events fall through with no action.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // chờ 5 lần, mỗi lần 5 giây
                for (int i = 0; i < 5; i++) {
                    Log.i(TAG, "Working... " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        // An interrupt is swallowed, so the loop still runs all five rounds before
                        // the notification is built.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                String id = intent.getExtras().getString("id");
                String type = intent.getExtras().getString("type");
                String title = intent.getExtras().getString("title");
                // Only the id is required. Type and title may be null and are passed on unchanged,
                // and the title is also used as the notification text.
                if (id != null) {
                    mNotificationManager = (NotificationManager) this
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent playIntent = new Intent(this, MainActivity.class);
                    playIntent.putExtra("id", id);
                    playIntent.putExtra("type", type);
                    playIntent.putExtra("title", title);
                    playIntent.setAction("com.caltatro.musictube.ACTION_PLAY_REMOTE");
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a
                    // newer push overwrites the extras of the earlier one.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = null;
                    // Both branches set the same fields. Below API 16 getNotification() must be
                    // used, because build() only exists from Jelly Bean on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        Notification.Builder builder = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.icon)
                                .setAutoCancel(true)
                                .setTicker("Music Tube")
                                .setContentIntent(contentIntent)
                                .setContentTitle("Music Tube")
                                .setContentText(title);
                        notification = builder.getNotification();
                    } else {
                        Notification.Builder builder = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.icon)
                                .setAutoCancel(true)
                                .setTicker("Music Tube")
                                .setContentIntent(contentIntent)
                                .setContentTitle("Music Tube")
                                .setContentText(title);
                        notification = builder.build();
                    }
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }
        // giải phóng intent
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
