package dailyweather.forecast.weatherlive.network;

import android.os.AsyncTask;
import android.util.Log;

import com.a.a.a.g;
import com.a.a.a.l;
import com.a.a.j;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;

import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

/**
 * Three senders with the same settings (15000, 0, 1f) and the same tag handling. They differ in
 * what gets the result: an AsyncTask, a listener with the decoded text, or a listener with the
 * text as received.
 */
public class NetworkRequester {

    /**
     * An AsyncTask runs only once, so pass a new task on every call. It gets a single argument,
     * the decoded response on success or the error's text on failure, and runs on the shared
     * thread pool.
     */
    public void sendAsyncRequest(String url, String tag, boolean isRetry, final AsyncTask<Object, Object, Object[]> task){
        l stringRequest = new l(0, url, new p.b<String>() {
            @Override
            public void a(final String response) {
                Logger.log("response: " + WeatherUtils.decodeResponse(response));

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WeatherUtils.decodeResponse(response));
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                error.printStackTrace();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(error));
            }
        }) {
            @Override
            protected p<String> a(k response) {
                try {
                    // The bytes are always decoded as UTF-8. Any exception here returns null.
                    String jsonString = new String(response.b, "UTF-8");
                    return p.a(jsonString, g.a(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.a(new com.a.a.e(
                15000,
                0,
                1f));
        stringRequest.a(false);

        // Only when isRetry is set is the queue called with the tag. This happens before the new
        // request is added under that same tag.
        if (isRetry) BaseApplication.getInstance().getRequestQueue().a(tag);
        // Adding request to request queue
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }

    /**
     * The listener is called without a null check, so it must not be null. Success text goes
     * through WeatherUtils.decodeResponse first.
     */
    public void sendRequest(String url, String tag, boolean isRetry, final ResponseListener listener, final RequestType type) {
        l stringRequest = new l(0, url, new p.b<String>() {
            @Override
            public void a(final String response) {
                listener.onRequestSuccess(type, WeatherUtils.decodeResponse(response));
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                Log.e("VolleyError", error.toString());
                error.printStackTrace();
                // Each checked error type maps to its own code, all with the text "Network Error".
                // An error of any other type produces no callback.
                if (error instanceof t) {
                    listener.onRequestError(type, 408, "Network Error");
                } else if (error instanceof com.a.a.l) {
                    listener.onRequestError(type, 201, "Network Error");
                } else if (error instanceof com.a.a.a_2) {
                    listener.onRequestError(type, 401, "Network Error");
                } else if (error instanceof s) {
                    listener.onRequestError(type, 100, "Network Error");
                } else if (error instanceof j) {
                    listener.onRequestError(type, 102, "Network Error");
                } else if (error instanceof m) {
                    listener.onRequestError(type, 103, "Network Error");
                }
            }
        }) {
            @Override
            protected p<String> a(k response) {
                try {
                    String jsonString = new String(response.b, "UTF-8");
                    return p.a(jsonString, g.a(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.a(new com.a.a.e(
                15000,
                0,
                1f));
        stringRequest.a(false);

        if (isRetry) BaseApplication.getInstance().getRequestQueue().a(tag);
        // Adding request to request queue
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }

    /**
     * Like sendRequest, but the text reaches the listener without decodeResponse.
     */
    public void sendRawRequest(String url, String tag, boolean isRetry, final ResponseListener listener, final RequestType type) {
        l stringRequest = new l(0, url, new p.b<String>() {
            @Override
            public void a(final String response) {
                listener.onRequestSuccess(type, response);
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                Log.e("VolleyError", error.toString());
                error.printStackTrace();
                if (error instanceof t) {
                    listener.onRequestError(type, 408, "Network Error");
                } else if (error instanceof com.a.a.l) {
                    listener.onRequestError(type, 201, "Network Error");
                } else if (error instanceof com.a.a.a_2) {
                    listener.onRequestError(type, 401, "Network Error");
                } else if (error instanceof s) {
                    listener.onRequestError(type, 100, "Network Error");
                } else if (error instanceof j) {
                    listener.onRequestError(type, 102, "Network Error");
                } else if (error instanceof m) {
                    listener.onRequestError(type, 103, "Network Error");
                }
            }
        }) {
            @Override
            protected p<String> a(k response) {
                try {
                    String jsonString = new String(response.b, "UTF-8");
                    return p.a(jsonString, g.a(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.a(new com.a.a.e(
                15000,
                0,
                1f));
        stringRequest.a(false);

        if (isRetry) BaseApplication.getInstance().getRequestQueue().a(tag);
        // Adding request to request queue
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);

    }


}
