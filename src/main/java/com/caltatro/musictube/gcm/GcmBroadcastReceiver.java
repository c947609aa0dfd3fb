package com.caltatro.musictube.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the GCM broadcast and hands it on to GcmIntentService, holding a wake lock until the
 * service calls completeWakefulIntent (support-v4 r7 has no WakefulBroadcastReceiver).
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "com.caltatro.musictube.gcm.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    /**
     * Ids start at 1 because completeWakefulIntent treats id 0 as an intent that did not come from
     * here.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the GCM action and extras, and the explicit component routes it to
        // GcmIntentService only.
        Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
        // The monitor covers both the id counter and the map. The service's completeWakefulIntent
        // waits on it, so it cannot look up the id before put has run.
        synchronized (wakeLocks) {
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // A null result means the service was not found. No lock is taken then, and the id is
            // simply skipped.
            if (context.startService(service) == null) {
                return;
            }
            PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "musictube:gcm");
            // Without reference counting, one release drops the lock however many times acquire
            // ran.
            lock.setReferenceCounted(false);
            // the service waits 25 s before it posts, so the lock outlasts that
            lock.acquire(60 * 1000);
            wakeLocks.put(id, lock);
        }
    }

    /**
     * Releases the wake lock taken for the intent; false if the intent did not come from here.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent == null ? 0 : intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.get(id);
            if (lock != null) {
                lock.release();
                wakeLocks.remove(id);
            }
            // This returns true for any nonzero id, including one whose lock is already gone from
            // the map.
            return true;
        }
    }
}
