/*
 * Listens for a broadcast and reads the phone's call state at that moment. While a call is ringing
 * or in progress, the lock screen panel is dismissed so it does not cover the call; an idle state
 * is only logged.
 */
package dailyweather.forecast.weatherlive.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

public class PhoneStateReceiver extends BroadcastReceiver {

    @SuppressLint("WrongConstant")
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("PhoneStateReceiver");
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephony.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.log("CALL_STATE_RINGING");
                WeatherUtils.dismissLockScreen(context);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.log("CALL_STATE_OFFHOOK");
                WeatherUtils.dismissLockScreen(context);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.log("CALL_STATE_IDLE");
                break;
        }
    }
}
