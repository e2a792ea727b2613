/*
 * Asks NotificationManagerCompat, through the given context, whether this app may post
 * notifications.
 */
package dailyweather.forecast.weatherlive.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Tells whether the user allows this app's notifications.
 */
public class LocationHelper {
    private final Context context;

    /**
     * The context is kept for the helper's lifetime.
     */
    public LocationHelper(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
