/*
 * Resolves the current location by IP for a ResponseListener and reports under
 * CURRENT_LOCATION_IP. detectAddress uses the key held in Preferences. When none is stored and no
 * fetch has been tried yet, it first fetches one through the proxy URL, stores it and calls
 * detectAddress again, which then sends the direct lookup. The lookup's raw response string goes
 * to the listener unchanged.
 */
package dailyweather.forecast.weatherlive.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import dailyweather.forecast.weatherlive.storage.Preferences;

public class LocationDetector {
    private ResponseListener listener;
    /**
     * Set before the first fetch, so a later detectAddress call with a still-empty key does not
     * fetch again but sends the lookup with the empty key.
     */
    private boolean lookupAttempted = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;

    public LocationDetector(ResponseListener listener) {
        this.listener = listener;
    }

    private void detectAddressFromNetwork(final Context context) {
        lookupAttempted = true;

        NetworkRequester networkRequester = new NetworkRequester();
        networkRequester.sendAsyncRequest(UrlBuilder.buildIpUrl(),
                "GET_ADDRESS_FROM_NETWORK", true, new AsyncTask<Object, Object, Object[]>(){

            @Override
            protected Object[] doInBackground(Object[] args) {
                try {

                    // args[0] is what NetworkRequester passed: the decoded response, or the error.
                    String key = args[0] instanceof String ? (String) args[0] : "";

                    // A new non-empty key is saved and the lookup retried; an empty result, an
                    // error object or an unchanged key ends in error -101.
                    if (!key.isEmpty() && !key.equals(Preferences.getApiKey(context))) {
                        Preferences.setApiKey(context, key);
                        detectAddress(context);
                    } else {
                        // This runs on a background thread; the listener is called on the main
                        // one, as for the other requests.
                        if (listener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRequestError(requestType, -101, "Detect current location failed.");
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    // ignored
                }
                // The task's result is not read; an empty array is returned on every path.
                return new Object[0];
            }
        });
    }

    public void detectAddress(Context context) {
        String key = Preferences.getApiKey(context);

        if (key.isEmpty() && !lookupAttempted) {
            detectAddressFromNetwork(context);
        } else {
            NetworkRequester networkRequester = new NetworkRequester();
            networkRequester.sendRawRequest(UrlBuilder.buildIpLookupUrl(key),
                    "GET_ADDRESS_FROM_NETWORK", true, listener, requestType);
        }
    }
}
