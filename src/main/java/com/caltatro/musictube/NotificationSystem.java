/*
 * Runs the playback notification for a foreground service and turns its button taps back into
 * listener calls. The constructor registers this receiver both globally and with
 * LocalBroadcastManager for five actions. showNotification builds a RemoteViews notification whose
 * buttons broadcast those actions, and puts the service in the foreground with it. onReceive maps
 * each action to a NotificationListener method, or rebuilds the notification on a new-song action.
 * removeNotification undoes both registrations and cancels the notification; it clears the
 * context, so nothing that needs the context may follow it.
 */
package com.caltatro.musictube;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import app.codec.Logger;
import com.caltatro.musictube.data.Track;

public class NotificationSystem extends BroadcastReceiver {

    public interface NotificationListener {
        void onNotificationPre();
        void onNotificationNext();
        void onNotificationPlay();
        void onNotificationClose();
    }

    /**
     * The last notification built, set in showNotification and cleared on removal.
     */
    Notification notification;
    NotificationListener listener;
    /**
     * The service passed to the constructor, which showNotification casts back to Service.
     */
    Context context;

    /**
     * Registers for the notification actions
     * @param listener NotificationListener
     * @param context Context
     */
    public NotificationSystem(NotificationListener listener, Service context) {
        super();

        this.listener = listener;

        // register broadcast
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.caltatro.musictube.ACTION_PRE");
        intentFilter.addAction("com.caltatro.musictube.ACTION_NEXT");
        intentFilter.addAction("com.caltatro.musictube.ACTION_PLAY");
        intentFilter.addAction("com.caltatro.musictube.ACTION_CLOSE");
        intentFilter.addAction("com.caltatro.musictube.ACTION_ON_NEW_SONG");
        // The global registration is what receives the PendingIntent broadcasts fired from the
        // notification buttons.
        context.registerReceiver(this, intentFilter);
        // The local registration lets senders inside the process that use LocalBroadcastManager
        // reach the same handler.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);

        this.context = context;
    }

    /**
     * Ensure the notification is shown
     */
    public final void showNotification() {
        // Needs a live MainActivity, because the intents, the builder and the package name all
        // come from it; a null instance makes this method throw.
        MainActivity activity = MainActivity.getInstance();
        Intent intent = new Intent(activity, MainActivity.class);

        intent.setAction("com.caltatro.musictube.ACTION_PLAY_FOREGROUND");

        // Cancel-current replaces any earlier tap intent with request code 1, so a tap always
        // opens MainActivity with the foreground-play action.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 1, intent, flags);

        Notification.Builder builder = new Notification.Builder(activity)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setTicker(MainActivity.getAppName())
                .setContentIntent(contentIntent);


        Track track = AppContext.getInstance().getCurrentSong();

        // The second layout is used while the player is active, and both layouts must define the
        // four button ids and the title id set below.
        int layout = R.layout.notification;

        if (MainActivity.getInstance().isPlayerActive()) {
            layout = R.layout.notification2;
        }

        RemoteViews v = new RemoteViews(activity.getPackageName(), layout);
        // Keeps the most recent RemoteViews in the views field.
        views = v;

        v.setOnClickPendingIntent(R.id.notification_pre, pendingBroadcast("com.caltatro.musictube.ACTION_PRE", activity));
        v.setOnClickPendingIntent(R.id.notification_next, pendingBroadcast("com.caltatro.musictube.ACTION_NEXT", activity));
        v.setOnClickPendingIntent(R.id.notification_play, pendingBroadcast("com.caltatro.musictube.ACTION_PLAY", activity));
        v.setOnClickPendingIntent(R.id.notification_close, pendingBroadcast("com.caltatro.musictube.ACTION_CLOSE", activity));

        // With no current track, the title keeps whatever text the layout defines.
        if (track != null) {
            v.setTextViewText(R.id.notification_title, track.title);
        }

        builder.setContent(v);

        Notification notification;

        // API 16 added build() and priority, and older versions use getNotification() instead.
        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build();
            notification.priority = Notification.PRIORITY_MAX;
        } else {
            notification = builder.getNotification();
        }

        // No-clear keeps the user from clearing it, so it goes away only through
        // removeNotification.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // keep the service in the foreground
        Service service = (Service) context;

        if (service != null) {
            // Notification id 1 is the same id that removeNotification cancels.
            service.startForeground(1, notification);
        }

        this.notification = notification;

    }

    /**
     * Every button uses request code 1; the PendingIntents stay distinct because their intents
     * differ in action, and update-current keeps one per action.
     */
    private static PendingIntent pendingBroadcast(String action, Activity activity) {
        return PendingIntent.getBroadcast(activity, 1, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final void removeNotification() {
        // Both registrations are undone here.
        context.unregisterReceiver(this);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        notification = null;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels id 1, the id that startForeground used above.
        mNotificationManager.cancel(1);
        context = null;
    }

    RemoteViews views;

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        String action = intent.getAction();
        // Any exception from a listener is caught and printed, so one failing handler does not
        // escape the receiver.
        try {
            if (action.equals("com.caltatro.musictube.ACTION_PRE")) {
                listener.onNotificationPre();
            } else if (action.equals("com.caltatro.musictube.ACTION_NEXT")) {
                listener.onNotificationNext();
            } else if (action.equals("com.caltatro.musictube.ACTION_PLAY")) {
                Logger.SYSLOG("Notification", "NOTIFICATION_ACTION_PLAY");
                listener.onNotificationPlay();
            } else if (action.equals("com.caltatro.musictube.ACTION_CLOSE")) {
                listener.onNotificationClose();
            } else if (action.equals("com.caltatro.musictube.ACTION_ON_NEW_SONG")) {
                // Rebuilds and reposts the notification so the title shows the new current song.
                showNotification();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
