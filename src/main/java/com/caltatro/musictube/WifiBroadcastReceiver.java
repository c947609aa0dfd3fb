package com.caltatro.musictube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Wi-Fi connection changes while MainActivity is resumed (registered in onResume); the
 * code gives it nothing to do with them.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

    /**
     * The body is empty, so each Wi-Fi broadcast is received and dropped without changing any
     * state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
