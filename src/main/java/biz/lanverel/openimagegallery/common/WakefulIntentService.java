package biz.lanverel.openimagegallery.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
    /**
     * A single process-wide, reference-counted lock is shared by all subclasses; each acquire
     * needs a matching release.
     */
    private volatile static PowerManager.WakeLock wakeLock = null;

    synchronized private static PowerManager.WakeLock getWakeLock(Context ctxt) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);

            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "biz.lanverel.flashcardsspace.util.WakefulIntentService");
            wakeLock.setReferenceCounted(true);
        }
        return (wakeLock);
    }

    public WakefulIntentService(String name) {
        super(name);

        // If the process dies, the intent is redelivered, and onStartCommand then sees
        // START_FLAG_REDELIVERY and acquires again.
        setIntentRedelivery(true);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWork(intent);
        } finally {
            // Released even when doWork throws. The isHeld check avoids an under-locked release
            // exception.
            PowerManager.WakeLock lock = getWakeLock(this.getApplicationContext());

            if (lock.isHeld()) {
                lock.release();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock = getWakeLock(this.getApplicationContext());

        // Acquires when nothing holds the lock, or on redelivery, when the acquire from
        // startWakefulService was lost with the old process.
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }

        super.onStartCommand(intent, flags, startId);
        return (START_REDELIVER_INTENT);
    }

    protected abstract void doWork(Intent intent);

    /**
     * Call this to start your service. The service will be guaranteed to wake up until the work
     * here is complete. Once complete, it will automatically shutdown.
     *
     * @param context Any context, preferrably application context
     * @param i       The intent to be delivered to your service.
     */
    public static void startWakefulService(Context context, Intent i) {
        PowerManager.WakeLock lock = getWakeLock(context.getApplicationContext());
        // The lock is acquired before starting the service so the device stays awake until
        // onHandleIntent runs.
        lock.acquire();
        context.startService(i);
    }

}
