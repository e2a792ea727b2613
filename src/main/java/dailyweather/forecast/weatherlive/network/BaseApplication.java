package dailyweather.forecast.weatherlive.network;

import android.text.TextUtils;

import com.a.a.a.m;
import com.a.a.n;
import com.a.a.o;

/**
 * Holds the process-wide instance and the single request queue.
 */
public class BaseApplication extends android.support.e.b {
    public static final String TAG = BaseApplication.class.getSimpleName();
    private static BaseApplication instance;
    private static boolean enabled;
    private o requestQueue;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized BaseApplication getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(n<T> req, String tag) {
        // A null or empty tag falls back to TAG, the simple name "BaseApplication".
        req.a(TextUtils.isEmpty(tag) ? (Object) TAG : (Object) tag);
        getRequestQueue().a(req);
    }

    public o getRequestQueue() {
        // Created on first use and reused afterwards.
        if (requestQueue == null) {
            requestQueue = m.a(getApplicationContext());
        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        android.support.e.a_2.a(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
