/*
 * Accepts broadcasts and ignores them, because onReceive has an empty body.
 */
package dailyweather.forecast.weatherlive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverLocationChanged extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
