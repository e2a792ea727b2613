/*
 * Sends GET requests through the shared Volley queue in BaseApplication and hands on the outcome
 * in one of three ways. sendAsyncRequest passes it to an AsyncTask, sendRequest passes the body
 * decoded by WeatherUtils to a ResponseListener, and sendRawRequest passes the body to a listener
 * as received. All three build the same StringRequest: the body is read as UTF-8, a 15-second
 * timeout applies with no retries, nothing is cached, and earlier requests with the same tag can
 * be cancelled first. The listener versions map Volley error classes to numeric codes.
 */
package dailyweather.forecast.weatherlive.network;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

public class NetworkRequester {

    /**
     * An AsyncTask runs only once, so pass a new task on every call. It gets a single argument,
     * the decoded response on success or the VolleyError on failure, and runs on the shared
     * thread pool.
     */
    public void sendAsyncRequest(String url, String tag, boolean isRetry, final AsyncTask<Object, Object, Object[]> task){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // decodeResponse runs twice on each response, once for this log line and once for
                // the task argument.
                Logger.log("response: " + WeatherUtils.decodeResponse(response));

                // Volley calls this listener on the main thread; the task body then runs on the
                // pool, off that thread.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WeatherUtils.decodeResponse(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, error);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is decoded as UTF-8 whatever charset the headers name; the cache
                    // headers are still parsed into the entry.
                    String jsonString = new String(response.data, "UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // A 15000 ms timeout, 0 retries and a backoff multiplier of 1 mean that a request with no
        // answer within 15 seconds fails once with TimeoutError.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                15000,
                0,
                1f));
        // Responses are neither stored in nor served from Volley's cache, so each call goes to the
        // network.
        stringRequest.setShouldCache(false);

        // With isRetry set, queued or running requests with the same tag are cancelled first, and
        // Volley delivers nothing for cancelled requests, so only this newest request calls back.
        if (isRetry) BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
        // Adding request to request queue
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }

    /**
     * The listener must be non-null, because both callbacks call it without a check.
     */
    public void sendRequest(String url, String tag, boolean isRetry, final ResponseListener listener, final RequestType type) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // Only the decoded form reaches the listener; sendRawRequest passes the body as
                // received.
                listener.onRequestSuccess(type, WeatherUtils.decodeResponse(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                error.printStackTrace();
                // Order matters: NoConnectionError is a subclass of NetworkError in Volley, so it
                // is tested first to get 201 rather than 102. A VolleyError of any class not
                // listed, including a plain one, matches no branch and the listener hears nothing.
                if (error instanceof TimeoutError) {
                    listener.onRequestError(type, 408, "Network Error");
                } else if (error instanceof com.android.volley.NoConnectionError) {
                    listener.onRequestError(type, 201, "Network Error");
                } else if (error instanceof com.android.volley.AuthFailureError) {
                    listener.onRequestError(type, 401, "Network Error");
                } else if (error instanceof ServerError) {
                    listener.onRequestError(type, 100, "Network Error");
                } else if (error instanceof NetworkError) {
                    listener.onRequestError(type, 102, "Network Error");
                } else if (error instanceof ParseError) {
                    listener.onRequestError(type, 103, "Network Error");
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, "UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                15000,
                0,
                1f));
        stringRequest.setShouldCache(false);

        if (isRetry) BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
        // Adding request to request queue
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }

    public void sendRawRequest(String url, String tag, boolean isRetry, final ResponseListener listener, final RequestType type) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // The body is passed without decodeResponse; LocationDetector's direct IP lookup
                // takes this path.
                listener.onRequestSuccess(type, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                error.printStackTrace();
                // Same error-to-code mapping as sendRequest, tested in the same order.
                if (error instanceof TimeoutError) {
                    listener.onRequestError(type, 408, "Network Error");
                } else if (error instanceof com.android.volley.NoConnectionError) {
                    listener.onRequestError(type, 201, "Network Error");
                } else if (error instanceof com.android.volley.AuthFailureError) {
                    listener.onRequestError(type, 401, "Network Error");
                } else if (error instanceof ServerError) {
                    listener.onRequestError(type, 100, "Network Error");
                } else if (error instanceof NetworkError) {
                    listener.onRequestError(type, 102, "Network Error");
                } else if (error instanceof ParseError) {
                    listener.onRequestError(type, 103, "Network Error");
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, "UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                15000,
                0,
                1f));
        stringRequest.setShouldCache(false);

        // Same tag cancellation as above; LocationDetector always passes isRetry as true, so a new
        // lookup replaces a pending one.
        if (isRetry) BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
        // Adding request to request queue
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);

    }


}
