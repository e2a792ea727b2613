/*
 * Supplies the items of the widget's flipper, building each one from the shared
 * WeatherConstants.weatherResponse and the time and temperature preferences, while the item count
 * is the number of saved locations. The constructor loads the locations and registers a per-minute
 * time-tick receiver. onCreate subscribes to the temperature and time-format observers, and
 * onDestroy removes both subscriptions and the receiver. When a tick or a setting change arrives,
 * the last built item in currentViews is edited if one exists, and the host is told the flipper
 * data changed, so it fetches items again through getViewAt. Each getViewAt reloads the locations,
 * so the next getCount follows the stored list.
 */
package dailyweather.forecast.weatherlive.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;
import dailyweather.forecast.weatherlive.weather.settings.temperature.TemperatureListener;
import dailyweather.forecast.weatherlive.weather.settings.timeformat.TimeFormatListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory, TemperatureListener, TimeFormatListener
{
    /**
     * Holds the current location first, when that option is on, and then the stored list. Its size
     * is the flipper's item count, and it is rebuilt by loadLocations.
     */
    private List<CityLocation> locations = new ArrayList<>();
    private Context context;
    /**
     * Holds the last item returned by getViewAt and stays null until one is built. While it is
     * null, the tick and setting handlers skip their edits and getLoadingView returns null.
     */
    private RemoteViews currentViews;
    /**
     * Taken from the service intent, or INVALID_APPWIDGET_ID when the extra is absent. Every
     * data-changed notification from this factory targets this id.
     */
    private int appWidgetId;
    private BroadcastReceiver timeTickReceiver = new TimeTickReceiver();


    public WidgetRemoteViewsFactory(Context context, Intent intent)
    {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        loadLocations();

        // ACTION_TIME_TICK is sent once a minute and reaches only receivers registered at runtime,
        // so it is registered here rather than declared. onDestroy unregisters it.
        context.registerReceiver(this.timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * Boolean.parseBoolean is true only for "true", ignoring case, so a missing preference gives
     * the 24-hour form. At 14:05 the 12-hour branch writes "02:05" and shows the marker label,
     * while the other branch writes "14:05", and at 09:05 it writes "9:05".
     */
    private void updateTime() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        String timeFormatStr = Preferences.getString("KEY_TIME_FORMAT", context);
        boolean isTwelveHourFormat = Boolean.parseBoolean(timeFormatStr);
        if(currentViews != null) {
            if (isTwelveHourFormat) {
                String currentTime = WeatherUtils.getAmPmMarker(System.currentTimeMillis());
                currentViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("hh:mm").format(Calendar.getInstance().getTime()));
                currentViews.setViewVisibility(R.id.tv_type_time_widget, View.VISIBLE);
                currentViews.setTextViewText(R.id.tv_type_time_widget, currentTime);
            } else {
                currentViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("H:mm").format(Calendar.getInstance().getTime()));
                currentViews.setViewVisibility(R.id.tv_type_time_widget, View.GONE);
            }
            // The notification makes the host call onDataSetChanged and fetch the items again, and
            // getViewAt rebuilds them from the current preferences.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.adapter_view_flipper);
        }
    }

    /**
     * The stored list is appended after the optional current location; if the store returns null,
     * only the current location (or nothing) remains.
     */
    private void loadLocations()
    {
        locations.clear();
        CityLocation currentLocation = (CityLocation) Preferences.getObject("KEY_OBJECT_ADDRESS",
                new LocationTypeToken().getType(), context);
        if (Preferences.getBoolean("KEY_CURRENT_LOCATION", context))
        locations.add(currentLocation);
        if (WeatherListStore.loadWeatherList(context) != null) {
            locations.addAll(WeatherListStore.loadWeatherList(context));
        }
    }
    /**
     * Runs through temperatureObserver once onCreate has subscribed. The raw temperature is shown
     * as is for Fahrenheit and passed through toCelsius otherwise, then rounded, so 71.6 shows
     * "72". Nothing happens until an item exists and current conditions are present.
     */
    @Override
    public void onTemperatureChanged() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        String tempUnit = Preferences.getString("KEY_TEMPERATURE", context);
        boolean isFahrenheit = Boolean.parseBoolean(tempUnit);
        if(currentViews != null && WeatherConstants.weatherResponse != null
                && WeatherConstants.weatherResponse.getCurrent() != null) {
            if (isFahrenheit) {
                currentViews.setTextViewText(R.id.tv_temperature, "" + Math.round(WeatherConstants.weatherResponse.getCurrent().getTemperature()));
                currentViews.setTextViewText(R.id.tv_type_temperature_widget, "O F");
            } else {
                currentViews.setTextViewText(R.id.tv_temperature, "" + Math.round(WeatherUtils.toCelsius(WeatherConstants.weatherResponse.getCurrent().getTemperature())));
                currentViews.setTextViewText(R.id.tv_type_temperature_widget, "O C");
            }
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.adapter_view_flipper);
        }
    }


    @Override
    public void onTimeFormatChanged() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        String timeFormatStr = Preferences.getString("KEY_TIME_FORMAT", context);
        boolean isTwelveHourFormat = Boolean.parseBoolean(timeFormatStr);
        // Mirrors updateTime, except that the notification below runs even when no item has been
        // built yet.
        if(currentViews != null) {
            if (isTwelveHourFormat) {
                String currentTime = WeatherUtils.getAmPmMarker(System.currentTimeMillis());
                currentViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("hh:mm").format(Calendar.getInstance().getTime()));
                currentViews.setViewVisibility(R.id.tv_type_time_widget, View.VISIBLE);
                currentViews.setTextViewText(R.id.tv_type_time_widget, currentTime);
            } else {
                currentViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("H:mm").format(Calendar.getInstance().getTime()));
                currentViews.setViewVisibility(R.id.tv_type_time_widget, View.GONE);
            }
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.adapter_view_flipper);
    }

    @Override
    public void onCreate()
    {
        // Subscribing here pairs with the removals in onDestroy, so a destroyed factory stops
        // receiving setting changes.
        WeatherConstants.temperatureObserver.addListener(this);
        WeatherConstants.timeFormatObserver.addListener(this);
    }

    /**
     * Left empty because getViewAt reads the shared response and the preferences afresh each time,
     * so there is nothing to reload here.
     */
    @Override
    public void onDataSetChanged()
    {

    }

    @Override
    public void onDestroy()
    {
        WeatherConstants.temperatureObserver.removeListener(this);
        WeatherConstants.timeFormatObserver.removeListener(this);
        // unregisterReceiver throws when the receiver is not registered. Any exception is ignored,
        // and the observer removals above have already run.
        try {
            context.unregisterReceiver(timeTickReceiver);
        }
        catch (Exception e){

        }
    }


    @Override
    public int getCount()
    {
        // Counts the locations, not the responses: every item shows the same shared response.
        return locations.size();
    }

    /**
     * The position is not read, so every item shows the single shared response. Each call builds a
     * new RemoteViews and keeps it in currentViews for later tick and setting edits.
     */
    @Override
    public RemoteViews getViewAt(int position)
    {
        RemoteViews currentView = new RemoteViews(context.getPackageName(),
                R.layout.item_view_widget);

        currentViews = currentView;
        String currentTime = WeatherUtils.getAmPmMarker(System.currentTimeMillis());
        // The day text uses the default locale's names, for example the short weekday, the day
        // number and the full month.
        String dayFormatNow = new SimpleDateFormat("EEE, d MMMM").format(Calendar.getInstance().getTime());
        String tempUnit = Preferences.getString("KEY_TEMPERATURE", context);
        boolean isFahrenheit = Boolean.parseBoolean(tempUnit);

        String timeFormatStr = Preferences.getString("KEY_TIME_FORMAT", context);
        boolean isTwelveHourFormat = Boolean.parseBoolean(timeFormatStr);
        if(isTwelveHourFormat) {
            currentView.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("hh:mm").format(Calendar.getInstance().getTime()));
            currentView.setViewVisibility(R.id.tv_type_time_widget, View.VISIBLE);
            currentView.setTextViewText(R.id.tv_type_time_widget, currentTime);
        }
        else
        {
            currentView.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("H:mm").format(Calendar.getInstance().getTime()));
            currentView.setViewVisibility(R.id.tv_type_time_widget, View.GONE);
        }
        currentView.setTextViewText(R.id.tv_day_widgets, dayFormatNow);
        // Without a response, the item shows only the time and the day.
        if (WeatherConstants.weatherResponse != null)
        {
            // This fill-in intent is merged into the settings-activity template that
            // WidgetsProvider.onUpdate sets on the flipper. Tapping ll_widgets therefore opens
            // settings with the location name and the has-widget flag.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("KEY_LOCATION_WIDGET", WeatherConstants.weatherResponse.getName());
            fillInIntent.putExtra("KEY_HAS_WIDGET", true);
            currentView.setOnClickFillInIntent(R.id.ll_widgets, fillInIntent);
            currentView.setTextViewText(R.id.tv_address_widgets_2, WeatherConstants.weatherResponse.getName());

            // Stays "" when there are no current conditions, so the status icon then comes from
            // getIconResource("").
            String weatherStatusCode = "";
            if (WeatherConstants.weatherResponse.getCurrent() != null) {
                currentView.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getSummaryText(
                        WeatherConstants.weatherResponse.getCurrent().getDescription(), context));
                if(isFahrenheit)
                {
                    currentView.setTextViewText(R.id.tv_temperature, "" +
                            Math.round(WeatherConstants.weatherResponse.getCurrent().getTemperature()));
                    // currentViews points to the same object as currentView, since it was assigned
                    // at the start of this method.
                    currentViews.setTextViewText(R.id.tv_type_temperature_widget, "O F");
                }
                else
                {
                    currentView.setTextViewText(R.id.tv_temperature, "" +
                            Math.round(WeatherUtils.toCelsius(WeatherConstants.weatherResponse.getCurrent().getTemperature())));
                    currentViews.setTextViewText(R.id.tv_type_temperature_widget, "O C");
                }


                currentView.setImageViewResource(R.id.iv_background_widgets, WeatherUtils.getBackgroundResource(
                        WeatherConstants.weatherResponse.getCurrent().getIcon()));

                weatherStatusCode = WeatherConstants.weatherResponse.getCurrent().getIcon();
            } else {
                // Placeholders "--" are shown, and the unit label keeps whatever the layout holds.
                currentView.setTextViewText(R.id.tv_summary_widget, "--");
                currentView.setTextViewText(R.id.tv_temperature, "--");
                currentView.setImageViewResource(R.id.iv_background_widgets, WeatherUtils.getBackgroundResource(""));
            }

            currentView.setImageViewResource(R.id.iv_weather_status_widgets, WeatherUtils.getIconResource(weatherStatusCode));
        }
        // Reloading after the build lets the next getCount reflect locations that were added or
        // removed.
        loadLocations();
        return currentView;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Returns null until the first item is built; for a RemoteViewsFactory, null means the
        // host uses its default loading view.
        return currentViews;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids equal positions and are declared stable, so the host matches items by index across
        // refreshes.
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Kept as an inner class so that each tick calls updateTime on this factory's currentViews.
     */
    class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    }

    /**
     * Gives Preferences.getObject the generic Type that Gson needs to rebuild a CityLocation.
     */
    class LocationTypeToken extends TypeToken<CityLocation>
    {

    }
}
