/*
 * Labels each request so that a shared ResponseListener can tell which call a callback answers.
 */
package dailyweather.forecast.weatherlive.network;

public enum RequestType {
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER
}
