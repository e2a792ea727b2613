/*
 * Subclasses put their work in onSafeClick; onClick times the clicks with elapsedRealtime, so
 * clock changes do not affect the check.
 */
package dailyweather.forecast.weatherlive.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click coming within 1000 ms of the last one it passed on.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 1000;
    /**
     * Starting at minus the interval lets the first click through: at now = 500, 500 - (-1000) =
     * 1500 is not below 1000.
     */
    private long lastClickTime = -MIN_INTERVAL;

    public SafeClickListener() {
    }

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }
}
