/*
 * Decides on each broadcast whether the lock screen panel should be started or dismissed. It first
 * records the current call state, then restarts LockScreen on screen-on or boot when there is
 * network, no call and the lock screen preference is on. Every other case dismisses the panel.
 */
package dailyweather.forecast.weatherlive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

public class ReceiverLockScreen extends BroadcastReceiver {

    /**
     * Both flags are set from the call state read at the start of the same onReceive call, just
     * before they are tested.
     */
    public volatile boolean ringing = false;
    public volatile boolean offHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.log("CALL_STATE_RINGING");
                ringing = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.log("CALL_STATE_OFFHOOK");
                ringing = false;
                offHook = true;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.log("CALL_STATE_IDLE");
                ringing = false;
                offHook = false;
                break;
        }
        // All five conditions must hold. A screen-on broadcast during a ringing call, for example,
        // goes to the dismiss branch.
        if (WeatherUtils.isNetworkAvailable(context) && (action.equals(Intent.ACTION_SCREEN_ON)
                || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !offHook && !ringing
                && Preferences.getBoolean("KEY_LOCK_SCREEN", context)) {
            try {
                // restart the lock screen service
                Intent lockIntent = new Intent(context, LockScreen.class);
                // Stopping first means a panel already running is destroyed and built again, so
                // onCreate reloads the views and the forecast.
                context.stopService(lockIntent);
                lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockIntent);
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            WeatherUtils.dismissLockScreen(context);
        }
    }
}
