/*
 * Application subclass that keeps a static handle to itself and owns the one Volley request queue
 * that NetworkRequester sends through. getInstance returns null until onCreate has run. The queue
 * is created lazily on the first request.
 */
package dailyweather.forecast.weatherlive.network;

import android.text.TextUtils;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class BaseApplication extends android.support.multidex.MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();
    private static BaseApplication instance;
    /**
     * Static flag that starts false and is changed only through enable and disable.
     */
    private static boolean enabled;
    private RequestQueue requestQueue;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static synchronized BaseApplication getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, so every queued request carries a tag that
        // cancelAll can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue holds no reference to an activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        android.support.multidex.MultiDex.install(this);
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
