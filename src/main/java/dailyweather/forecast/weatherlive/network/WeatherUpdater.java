/*
 * Fetches the forecast for a coordinate pair through NetworkRequester and reports to a
 * ResponseListener under a chosen RequestType, WEATHER_REQUEST by default. The two public request
 * methods skip the fetch when the last update is younger than 5 or 30 minutes. fetchWeather then
 * refuses to send while an earlier fetch is still marked as loading. Skips and refusals call
 * onRequestError with code -101 and an empty message.
 */
package dailyweather.forecast.weatherlive.network;

import android.util.Log;

import dailyweather.forecast.weatherlive.utils.WeatherUtils;

public class WeatherUpdater {

    /**
     * Set true when a fetch is sent and cleared only through setLoading, so the caller must call
     * setLoading(false) once a result arrives, or every later fetch is refused.
     */
    private boolean isLoading = false;
    private ResponseListener listener;
    private RequestType requestType = RequestType.WEATHER_REQUEST;

    public WeatherUpdater(ResponseListener listener) {
        this.listener = listener;
    }

    public WeatherUpdater(RequestType requestType, ResponseListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    private void fetchWeather(double latitude, double longitude) {
        if (!isLoading) {
            isLoading = true;
            NetworkRequester networkRequester = new NetworkRequester();
            // The tag joins a fixed prefix with the request type, so with isRetry set a new fetch
            // cancels only a pending fetch of the same type.
            networkRequester.sendRequest(UrlBuilder.buildForecastUrl(latitude, longitude),
                    "GET_WEATHER_DATA" + requestType.toString(), true, listener,
                    requestType);
        } else if (listener != null) listener.onRequestError(requestType, -101, "");
    }

    /**
     * Example: data updated 240000 ms ago is under 300000 ms (5 minutes), so no fetch is sent; a
     * timestamp of 0 or less always passes this check.
     */
    public void requestWeatherIfStale(double latitude, double longitude, long lastUpdatedTimeMillis) {
        // do not update weather data if updated data is recent
        if (lastUpdatedTimeMillis > 0 && System.currentTimeMillis() - lastUpdatedTimeMillis <
                300000L) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 5 minutes:: " +
                    "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdatedTimeMillis, "HH:mm:ss"));
            if (listener != null) listener.onRequestError(requestType, -101, "");
            return;
        }

        fetchWeather(latitude, longitude);
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Same check with a 1800000 ms (30-minute) window, so data 600000 ms old is skipped.
     */
    public void requestWeatherIfExpired(double latitude, double longitude, long lastUpdatedTimeMillis) {
        // do not update weather data if updated data is recent
        if (lastUpdatedTimeMillis > 0 && System.currentTimeMillis() - lastUpdatedTimeMillis <
                1800000L) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " +
                    "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdatedTimeMillis, "HH:mm:ss"));
            if (listener != null) listener.onRequestError(requestType, -101, "");
            return;
        }

        fetchWeather(latitude, longitude);
    }
}
