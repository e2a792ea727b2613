/*
 * Runs as a background intent service that, for each handled intent, picks one saved place,
 * requests its weather, and posts or cancels a single notification with id 1100. onHandleIntent
 * calls loadAddressAndFetch. When KEY_CURRENT_LOCATION is set, that method takes the place from
 * the KEY_OBJECT_ADDRESS preference; otherwise it takes the first entry of the stored weather
 * list. A WeatherUpdater reports back through onRequestSuccess, which parses the response into the
 * weather field and calls showNotification. addressName is set before the request is sent and
 * becomes the notification title.
 */
package dailyweather.forecast.weatherlive.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.data.forecast.CurrentWeather;
import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.ResponseListener;
import dailyweather.forecast.weatherlive.network.WeatherUpdater;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener, ResponseListener {
    /**
     * Reset to null at the start of every load, so the empty instance made by the constructor is
     * never read.
     */
    private CityLocation savedAddress;
    /**
     * Notification title, copied from the chosen place's text before the request is sent.
     */
    private String addressName;
    /**
     * Stays null until a request succeeds; showNotification posts nothing while it is null.
     */
    private WeatherResponse weather;

    public AlarmService() {
        super("AlarmService");
        this.savedAddress = new CityLocation();
    }

    @SuppressLint({"WrongConstant"})
    private void showNotification() {
        // Tapping the notification opens MainActivity in a new task and clears any activities
        // stacked above an existing instance.
        Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (this.weather != null) {
            CurrentWeather current = this.weather.getCurrent();
            // Boolean.parseBoolean gives false for null or for any text other than "true"
            // (ignoring case), so the Celsius branch is the default.
            boolean isFahrenheit = Boolean.parseBoolean(Preferences.getString("KEY_TEMPERATURE", this));
            // The getWindSpeed value is rounded as is in Fahrenheit mode, and after
            // WeatherUtils.toCelsius otherwise; for example, 71.6 in Fahrenheit mode becomes 72,
            // and the text reads "72°F (summary)".
            long temperature = Math.round(isFahrenheit ? current.getWindSpeed() : WeatherUtils.toCelsius(current.getWindSpeed()));
            // The fixed id 1100 replaces any earlier notification instead of adding another, and
            // it lets loadAddressAndFetch cancel it.
            NotificationManagerCompat.from(this).notify(1100, new NotificationCompat.Builder(this)
                    .setSmallIcon(WeatherUtils.getIconResource(current.getIcon()))
                    .setContentTitle(this.addressName)
                    .setContentText(temperature + (isFahrenheit ? "\u00b0F (" : "\u00b0C (") + WeatherUtils.getSummaryText(current.getDescription(), this) + ")")
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0)).build());
        }
    }

    private void loadAddressAndFetch() {
        boolean useCurrentLocation = Preferences.getBoolean("KEY_CURRENT_LOCATION", this);
        Type addressType = new AlarmService.AddressTypeToken().getType();
        // Cleared first, so a place from an earlier run is never reused when neither source yields
        // one.
        this.savedAddress = null;
        if (useCurrentLocation) {
            this.savedAddress = (CityLocation) Preferences.getObject("KEY_OBJECT_ADDRESS", addressType, this);
        } else if (WeatherListStore.loadWeatherList(this) != null && WeatherListStore.loadWeatherList(this).size() != 0) {
            this.savedAddress = WeatherListStore.loadWeatherList(this).get(0);
        }

        // With no place to report on, any notification left from an earlier run is removed.
        if (this.savedAddress == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // A place without coordinates sends no request and leaves the current notification
        // untouched.
        if (this.savedAddress != null && this.savedAddress.getLocation() != null && this.savedAddress.getLocation().getCoordinates() != null) {
            this.addressName = this.savedAddress.getText();
            double latitude = this.savedAddress.getLocation().getCoordinates().getLatitude();
            double longitude = this.savedAddress.getLocation().getCoordinates().getLongitude();
            // While offline no request is made, and handling this intent ends here.
            if (WeatherUtils.isNetworkAvailable(this)) {
                WeatherUpdater updater = new WeatherUpdater(RequestType.NOTIFI_WEATHER, this);
                updater.requestWeatherIfStale(latitude, longitude, 0L);
            }
        }

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
    }

    /**
     * Request errors are ignored, so a failed run leaves weather unchanged.
     */
    @Override
    public void onRequestError(RequestType requestType, int errorCode, String error) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String result) {
        // Only NOTIFI_WEATHER results are used; other request types are ignored.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            this.weather = WeatherUtils.parseWeather(result);
            showNotification();
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.loadAddressAndFetch();
    }

    class AddressTypeToken extends com.google.gson.reflect.TypeToken<CityLocation> {
    }
}
