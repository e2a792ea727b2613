/*
 * Drives the home-screen widget: it builds the widget's layout, wires the next, previous and
 * refresh buttons to broadcasts sent back to this class, and requests weather for the selected
 * location. onUpdate builds one layout per widget id, binds it to WidgetService with a
 * settings-activity template, and loads location 0. onReceive reloads the locations and handles
 * the navigation, refresh and update actions by moving the shared WeatherConstants.currentIndex
 * and loading that location. Results are written into WeatherConstants.weatherResponse, which the
 * flipper items read. onRequestSuccess and refreshWidgetData notify the flipper and push a partial
 * update that restores the static refresh icon.
 */
package dailyweather.forecast.weatherlive.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.util.Utils;
import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.ResponseListener;
import dailyweather.forecast.weatherlive.network.WeatherUpdater;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WidgetsProvider extends AppWidgetProvider implements Response.ErrorListener, ResponseListener {

    /**
     * Rebuilt by loadLocations on each broadcast; WeatherConstants.currentIndex indexes into it,
     * in the same order the factory uses.
     */
    private List<CityLocation> locations = new ArrayList<>();
    /**
     * Holds the layout last built by onReceive, onUpdate or a callback. updateWidget and the next
     * and previous actions push it as a partial update.
     */
    private RemoteViews remoteViews;
    /**
     * Holds the text of the location last loaded, and is copied into the shared response's name on
     * success and in the fallback path.
     */
    private String address;
    /**
     * Set to true by onUpdate and never cleared in this class. While it is true, the offline and
     * error paths skip refreshWidgetData.
     */
    private boolean updating;
    /**
     * Stored by onReceive, because the request callbacks receive no context of their own.
     */
    private Context context;

    private CityLocation currentLocation;
    int[] appWidgetIds;

    /**
     * Builds an explicit broadcast to this class. Every action uses request code 0, but intent
     * matching compares actions, so the next, previous and refresh PendingIntents stay distinct.
     */
    private PendingIntent getActionIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * index must lie in 0..size-1, or get() throws. Sets the shared current index, then, online,
     * requests weather if expired; offline, it toasts and clears current conditions.
     */
    private void loadLocation(Context context, int index) {
        loadLocations(context);
        WeatherConstants.currentIndex = index;
        currentLocation = locations.get(index);
        // An entry with no location or no coordinates changes only the shared index: no request,
        // toast or redraw follows.
        if (currentLocation != null) {
            if (currentLocation.getLocation() != null) {
                if (currentLocation.getLocation().getCoordinates() != null) {
                    address = currentLocation.getText();
                    double lat = currentLocation.getLocation().getCoordinates().getLatitude();
                    double lon = currentLocation.getLocation().getCoordinates().getLongitude();
                    if (WeatherUtils.isNetworkAvailable(context)) {
                        // updated stays 0 unless the cached response matches this location,
                        // meaning getLang equals String.valueOf(lat) and getUnits equals
                        // String.valueOf(lon); for example, lat 48.85 matches "48.85".
                        long updated = 0;
                        if(WeatherConstants.weatherResponse != null) {
                            if(WeatherConstants.weatherResponse.getLang().equals(String.valueOf(lat))
                                    && WeatherConstants.weatherResponse.getUnits().equals(String.valueOf(lon))) {
                                updated = WeatherConstants.weatherResponse.getUpdated();
                            }
                        }

                        // The result arrives in onRequestSuccess or onRequestError.
                        new WeatherUpdater(RequestType.WIDGET_WEATHER, this).requestWeatherIfExpired(lat, lon, updated);
                    }
                    else
                    {
                        // The no-network message is shown; the shared response is then rewritten
                        // only when onUpdate has not run in this instance.
                        Toast.makeText(context, context.getString(R.string.network),
                                Toast.LENGTH_LONG).show();
                        if (!this.updating)
                        {
                            refreshWidgetData(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same order as the factory's list, so an index here points at the matching flipper
     * item.
     */
    private void loadLocations(Context context) {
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
     * Gives Preferences.getObject the generic Type that Gson needs to rebuild a CityLocation.
     */
    class LocationTypeToken extends TypeToken<CityLocation> {
    }

    /**
     * Handles ACTION_UPDATE using the layout that onReceive just built. It rebinds the adapter and
     * then shows either the weather area, loading index 0 and so resetting the shared index, or
     * the no-location panel with the time as "HH:mm" ("14:05") or "hh:mm a".
     */
    private void updateWidget(Context context) {
        // Get WidgetManager or AppWidgetManager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        remoteViews.setRemoteAdapter(R.id.adapter_view_flipper,
                new Intent(context, WidgetService.class));
        if (locations.size() > 0) {
            loadLocation(context, 0);
            remoteViews.setViewVisibility(R.id.rl_widgets, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rl_no_location_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.rl_widgets, View.GONE);
            remoteViews.setViewVisibility(R.id.rl_no_location_widget, View.VISIBLE);
            String timeFormat = Utils.formatDate(System.currentTimeMillis(), "HH:mm");
            if (isTwelveHourFormat(context))
                timeFormat = Utils.formatDate(System.currentTimeMillis(), "hh:mm a");
            String dayFormatNow = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
            remoteViews.setTextViewText(R.id.tv_day_widgets_no_location, dayFormatNow);
            remoteViews.setTextViewText(R.id.tv_date_time_widgets_no_location, timeFormat);
        }

        // The arrows appear only when there is more than one location to cycle through.
        if (locations.size() > 1) {
            remoteViews.setViewVisibility(R.id.iv_left, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_right, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_left, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_right, View.GONE);
        }

        ComponentName provider = new ComponentName(context, WidgetsProvider.class);
        // Pushes to every instance of this provider, not one widget id, merged into the views that
        // onUpdate built.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(provider), this.remoteViews);
    }

    /**
     * Reloads the location at the shared index; the refresh action uses this instead of returning
     * to index 0.
     */
    private void refreshWeather(Context context) {
        loadLocation(context, WeatherConstants.currentIndex);
    }

    /**
     * Fallback used when offline or after an error. It keeps the shared response object and sets
     * its name, but clears the current conditions so that the items show "--".
     */
    private void refreshWidgetData(Context context) {
        if (WeatherConstants.weatherResponse == null) {
            WeatherConstants.weatherResponse = new WeatherResponse();
        }
        WeatherConstants.weatherResponse.setName(this.address);
        WeatherConstants.weatherResponse.setCurrent(null);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_viewpager);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, WidgetsProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
        // The notification comes first so the items render the placeholders; the partial update
        // then swaps the animated refresh icon back to the static one.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.adapter_view_flipper);
        remoteViews.setImageViewResource(R.id.iv_refresh, R.drawable.ic_refresh);
        appWidgetManager.partiallyUpdateAppWidget(widgetIds, remoteViews);

    }

    /**
     * Returns true only when the stored string is "true", ignoring case; a missing value gives
     * false.
     */
    public boolean isTwelveHourFormat(Context context) {
        String timeFormatStr = Preferences.getString("KEY_TIME_FORMAT", context);
        boolean isTwelveHourFormat = Boolean.parseBoolean(timeFormatStr);
        return isTwelveHourFormat;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onRequestError(RequestType type, int code, String message) {
        // Errors from other request types are ignored.
        if (type.equals(RequestType.WIDGET_WEATHER) && !this.updating)
            refreshWidgetData(this.context);
    }

    @Override
    public void onRequestSuccess(RequestType type, String result) {
        if (!type.equals(RequestType.WIDGET_WEATHER)) {
            return;
        }
        // Fresh layout carrying only the refresh icon, merged into the widget's views; the items
        // come from the factory.
        this.remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_viewpager);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
        ComponentName provider = new ComponentName(this.context, WidgetsProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
        // When parsing yields null, the shared response is left as it was, but the flipper is
        // still notified and the icon reset.
        WeatherResponse weatherResponse = WeatherUtils.parseWeather(result);
        if (weatherResponse != null) {
            if (WeatherConstants.weatherResponse == null) {
                WeatherConstants.weatherResponse = new WeatherResponse();
            }
            // Only the current conditions are copied. The timestamp set to now feeds the cache
            // check in loadLocation.
            WeatherConstants.weatherResponse.setUpdated(System.currentTimeMillis());
            WeatherConstants.weatherResponse.setName(this.address);
            WeatherConstants.weatherResponse.setCurrent(weatherResponse.getCurrent());
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.adapter_view_flipper);
        remoteViews.setImageViewResource(R.id.iv_refresh, R.drawable.ic_refresh);
        appWidgetManager.partiallyUpdateAppWidget(widgetIds, remoteViews);
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Takes the same fallback as onRequestError for Volley-level failures.
        if (!this.updating) refreshWidgetData(this.context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first and dispatches the standard widget broadcasts, such as the
        // update broadcast to onUpdate. Each action check below is independent and works on the
        // fresh layout built here.
        super.onReceive(context, intent);
        this.context = context;
        loadLocations(context);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_viewpager);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Next, previous and refresh do nothing when no locations exist.
        if (intent.getAction().equals("example.widgetsexample.intent.action.ACTION_NEXT")
                && locations.size() > 0) {
            showNextLocation(context, remoteViews);
        }
        if (intent.getAction().equals("example.widgetsexample.intent.action.ACTION_PREVIEW")
                && locations.size() > 0) {
            showPreviousLocation(context, remoteViews);
        }
        if (intent.getAction().equals("example.widgetsexample.intent.action.ACTION_REFRESH")
                && locations.size() > 0) {
            // The animated icon is pushed before the request so it shows during the fetch;
            // onRequestSuccess or refreshWidgetData swap it back.
            remoteViews.setImageViewResource(R.id.iv_refresh, R.drawable.ic_animation_refresh);

            ComponentName provider = new ComponentName(context, WidgetsProvider.class);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(provider), remoteViews);

            refreshWeather(context);
        }
        // This action has no size check, because updateWidget draws the no-location panel itself.
        if (intent.getAction().equals("example.widgetsexample.intent.action.ACTION_UPDATE")) {
            updateWidget(context);
        }

    }

    @SuppressLint("WrongConstant")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        this.appWidgetIds = appWidgetIds;
        this.updating = true;
        for (int i = 0; i < appWidgetIds.length; i++) {
            loadLocations(context);
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent comparison ignores extras, so writing the intent, widget id included, into
            // its data URI makes each widget's service intent distinct and gives each widget its
            // own factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_viewpager);
            remoteViews.setRemoteAdapter(R.id.adapter_view_flipper, intent);

            // Navigation and refresh actions
            PendingIntent pendingActionNext = getActionIntent(context, "example.widgetsexample.intent.action.ACTION_NEXT");
            PendingIntent pendingActionPrev = getActionIntent(context, "example.widgetsexample.intent.action.ACTION_PREVIEW");
            PendingIntent pendingActionRefresh = getActionIntent(context, "example.widgetsexample.intent.action.ACTION_REFRESH");

            remoteViews.setOnClickPendingIntent(R.id.iv_right, pendingActionNext);
            remoteViews.setOnClickPendingIntent(R.id.iv_left, pendingActionPrev);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh, pendingActionRefresh);

            Intent settingsIntent = new Intent(context, Activity_Setting.class);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using the widget id as the request code keeps one PendingIntent per widget. NEW_TASK
            // is required to start an activity from a non-activity context, and CLEAR_TASK
            // replaces any existing task.
            PendingIntent stackPendingIntent = PendingIntent.getActivity(context, appWidgetIds[i], settingsIntent, 0);
            remoteViews.setPendingIntentTemplate(R.id.adapter_view_flipper, stackPendingIntent);

            int size = locations.size();
            if (size > 0) {
                WeatherConstants.currentIndex = 0;
                loadLocation(context, 0);
                remoteViews.setViewVisibility(R.id.rl_widgets, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rl_no_location_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.rl_widgets, View.GONE);
                remoteViews.setViewVisibility(R.id.rl_no_location_widget, View.VISIBLE);
                // The no-location panel always uses the 24-hour form here, for example "9:05".
                String timeFormat = new SimpleDateFormat("H:mm").format(Calendar.getInstance().getTime());
                String dayFormatNow = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
                remoteViews.setTextViewText(R.id.tv_day_widgets_no_location, dayFormatNow);
                remoteViews.setTextViewText(R.id.tv_date_time_widgets_no_location, timeFormat);
            }

            if (size > 1) {
                remoteViews.setViewVisibility(R.id.iv_left, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_right, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_left, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_right, View.GONE);
            }

            remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.iv_refresh, R.drawable.ic_refresh);
            // A full update replaces this id's views; later partial updates merge into them.
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);

        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Moves the index forward with wrap-around: with 3 locations, index 0 becomes 1 and index 2
     * becomes 0. It then loads that location, flips the flipper and pushes the change to every
     * instance.
     */
    public void showNextLocation(Context context, RemoteViews remoteViews) {
        ComponentName provider = new ComponentName(context, WidgetsProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (WeatherConstants.currentIndex < locations.size() - 1) {
            WeatherConstants.currentIndex++;
        } else if (WeatherConstants.currentIndex == locations.size() - 1) {
            WeatherConstants.currentIndex = 0;
        }
        loadLocation(context, WeatherConstants.currentIndex);
        remoteViews.showNext(R.id.adapter_view_flipper);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(provider), remoteViews);
    }

    /**
     * Moves the index back with wrap-around: with 3 locations, index 0 becomes 2 and index 2
     * becomes 1.
     */
    public void showPreviousLocation(Context context, RemoteViews remoteViews) {
        ComponentName provider = new ComponentName(context, WidgetsProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (WeatherConstants.currentIndex > 0) {
            WeatherConstants.currentIndex--;
        } else if (WeatherConstants.currentIndex == 0) {
            WeatherConstants.currentIndex = locations.size() - 1;
        }
        loadLocation(context, WeatherConstants.currentIndex);
        remoteViews.showPrevious(R.id.adapter_view_flipper);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(provider), remoteViews);
    }
}
