/*
 * Builds or removes an ongoing notification with the current temperature for the chosen place. The
 * intent service runs loadLocationWeather on its worker thread. That method picks the saved
 * current location or the first saved city and asks WeatherUpdater for a forecast. The successful
 * response is parsed into the weather field, and showNotification turns it into a custom
 * notification under id 1122. Failed requests change nothing. The notification is cancelled when
 * no place is found or the notification preference is off.
 */
package dailyweather.forecast.weatherlive.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.util.Utils;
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

public class NotificationService extends IntentService implements Response.ErrorListener, ResponseListener {
    private WeatherResponse weather;
    private CityLocation location = new CityLocation();
    private String cityName;

    public NotificationService() {
        super("NotificationService");
    }

    public void loadLocationWeather() {
        boolean isCurrentLocation = Preferences.getBoolean("KEY_CURRENT_LOCATION", this);
        Type locationType = new LocationTypeToken().getType();
        // location is reset on each run, so a place from an earlier intent is never reused when
        // the preferences now give none.
        location = null;
        if (isCurrentLocation) {
            location = (CityLocation) Preferences.getObject("KEY_OBJECT_ADDRESS", locationType, this);
        } else {
            if (WeatherListStore.loadWeatherList(this) != null &&
                    WeatherListStore.loadWeatherList(this).size() > 0) {
                location = WeatherListStore.loadWeatherList(this).get(0);
            }
        }
        if (location == null) {
            // With no place to report, any notification already showing is removed.
            NotificationManagerCompat.from(this).cancel(1122);
        }

        if (location != null && location.getLocation() != null
                && location.getLocation().getCoordinates() != null) {
            // cityName is set before the request so showNotification can label the response it
            // receives.
            cityName = location.getText();
            double latitude = location.getLocation().getCoordinates().getLatitude();
            double longitude = location.getLocation().getCoordinates().getLongitude();
            if (WeatherUtils.isNetworkAvailable(this)) {
                // -1 is passed to requestWeatherIfStale as the last-update time. Network absence
                // skips the request silently and leaves the current notification unchanged.
                new WeatherUpdater(RequestType.NOTIFI_TEMP_WEATHER, this)
                        .requestWeatherIfStale(latitude, longitude, -1L);
            }
        }
    }

    class LocationTypeToken extends com.google.gson.reflect.TypeToken<CityLocation> {
    }

    /**
     * Both error callbacks are empty, so a failed request keeps whatever notification is already
     * posted.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onRequestError(RequestType requestType, int errorCode, String error) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String jsonResponse) {
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            weather = WeatherUtils.parseWeather(jsonResponse);
            showNotification();
        }
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        // Checked again when the response arrives, so turning the preference off between request
        // and response still removes the notification.
        if (!Preferences.getBoolean("KEY_NOTIFICATION_SECOND", this)) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }
        if (weather != null) {
            CurrentWeather current = weather.getCurrent();
            int notificationTemperature;
            // The unit preference is stored as a string. Only "true" selects Fahrenheit; any other
            // value, including null, gives Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(
                    Preferences.getString("KEY_TEMPERATURE", this));
            String temperature;
            if (isFahrenheit) {
                notificationTemperature = (int) Math.round(current.getWindSpeed());
                temperature = notificationTemperature + "\u00b0F ("
                        + WeatherUtils.getSummaryText(current.getDescription(), this) + ")";
                // negative values map past the positive range of the icon levels
                if (-130 <= notificationTemperature && notificationTemperature <= -1) {
                    // Example: -5 °F becomes level 145. Values below -130 stay negative.
                    notificationTemperature = 140 - notificationTemperature;
                }
            } else {
                notificationTemperature = (int) Math.round(WeatherUtils.toCelsius(current.getWindSpeed()));
                temperature = notificationTemperature + "\u00b0C ("
                        + WeatherUtils.getSummaryText(current.getDescription(), this) + ")";
                if (-60 <= notificationTemperature && notificationTemperature <= -1) {
                    // Example: -12 °C becomes level 72. Values below -60 stay negative.
                    notificationTemperature = 60 - notificationTemperature;
                }
            }
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, 0);
            Notification.Builder builder = new Notification.Builder(this);
            // The second argument of setSmallIcon is a drawable level, so the temperature number
            // picks the status bar image from the °F or °C level list.
            builder.setSmallIcon((isFahrenheit ?
                    R.drawable.temp_image_f : R.drawable.temp_image_c), notificationTemperature);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContent(remoteViews);
            builder.setOngoing(true);
            // Shown as 24-hour HH:mm by default, or as 12-hour hh:mm with AM/PM when
            // is12HourFormat returns true.
            String time = Utils.formatDate(System.currentTimeMillis(), "HH:mm");
            boolean is12Format = is12HourFormat();
            if (is12Format) {
                time = Utils.formatDate(System.currentTimeMillis(), "hh:mm a");
            }
            remoteViews.setTextViewText(R.id.tv_temperature_second, temperature);
            remoteViews.setTextViewText(R.id.tv_address_second, cityName);
            remoteViews.setImageViewResource(R.id.iv_large_weather,
                    WeatherUtils.getIconResource(current.getIcon()));
            remoteViews.setImageViewResource(R.id.iv_small_weather,
                    WeatherUtils.getIconResource(current.getIcon()));
            remoteViews.setTextViewText(R.id.tv_time_system, time);
            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the entry from being removed by the user's clear-all action.
            notification.flags = Notification.FLAG_NO_CLEAR;
            // Using the same id as the cancel calls means each update replaces the previous
            // notification instead of adding another.
            NotificationManagerCompat.from(this).notify(1122, notification);
        }
    }

    public boolean is12HourFormat() {
        // Like the unit preference, only the string "true" means 12-hour time.
        return Boolean.parseBoolean(Preferences.getString("KEY_TIME_FORMAT", this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loadLocationWeather();
    }
}
