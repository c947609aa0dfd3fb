/*
 * Relays the stock desk clock's alarm broadcasts to the running MainActivity by setting or
 * clearing its interrupted flag, and does nothing when no MainActivity instance exists.
 */
package com.caltatro.musictube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    public interface AlarmListener {
    }

    AlarmListener listener;
    public AlarmBroadcastReceiver(AlarmListener listener) {
        this.listener = listener;
    }

    /**
     * No-argument form, which the system needs when it creates the receiver itself from the
     * manifest.
     */
    public AlarmBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MainActivity mainActivity = MainActivity.getInstance();

        // Broadcasts that arrive while no activity instance is alive are dropped.
        if (mainActivity != null) {
            // An alarm ringing calls setInterrupted(true); dismiss, snooze or done calls it
            // with false.
            if (action.equals("com.android.deskclock.ALARM_ALERT")) {
                mainActivity.setInterrupted(true);
            } else if (action.equals("com.android.deskclock.ALARM_DISMISS")
                    || action.equals("com.android.deskclock.ALARM_SNOOZE")
                    || action.equals("com.android.deskclock.ALARM_DONE")
                    ) {
                // Any of the three end states clears the flag, and every other action is ignored.
                mainActivity.setInterrupted(false);
            }
        }
    }
}
