/*
 * Holds a single process-wide screen-on receiver. enable registers it once on the application
 * context, and isEnabled reports whether that has happened.
 */
package dailyweather.forecast.weatherlive.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import dailyweather.forecast.weatherlive.service.ReceiverLockScreen;

/**
 * Registers ReceiverLockScreen for screen-on at run time (the manifest cannot deliver that
 * broadcast), once per process.
 */
public class LockScreenManager {
    private static LockScreenManager instance;
    /**
     * Non-null exactly when the receiver has been registered; nothing here sets it back to null.
     */
    private ReceiverLockScreen receiver;

    /**
     * Synchronized so two threads asking at once still share one instance.
     */
    public static synchronized LockScreenManager getInstance() {
        if (instance == null) {
            instance = new LockScreenManager();
        }
        return instance;
    }

    /**
     * Answers from the registered receiver alone; the context is not read.
     */
    public boolean isEnabled(Context context) {
        return receiver != null;
    }

    /**
     * Registered on the application context, so it outlives the activity that asks for it.
     */
    public void enable(Context context) {
        // A second call returns here, so the receiver is never registered twice.
        if (receiver != null) {
            return;
        }
        receiver = new ReceiverLockScreen();
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }
}
