/*
 * Drives the two-page lock screen shown by a Service: page 0 has a clock, current conditions, a
 * horizontal forecast strip, an unlock bar and a settings menu, and page 1 has detailed conditions
 * with two forecast lists. The constructor subscribes to three settings observers and to the
 * system minute tick, and each page is bound from the WeatherResponse and from display preferences
 * read at bind time. The minute tick reaches the clock only through the timeView and amPmView
 * fields, which bindBannerView fills. The menu dialog starts or stops the LockScreen service and
 * schedules or cancels three daily AlarmService alarms, saving each choice in Preferences.
 * destroyItem drops the observer listeners, but the time receiver stays registered until the owner
 * calls unregisterTimeReceiver.
 */
package dailyweather.forecast.weatherlive.lockscreen;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.util.Utils;
import dailyweather.forecast.weatherlive.data.forecast.CurrentWeather;
import dailyweather.forecast.weatherlive.data.forecast.DailyWeather;
import dailyweather.forecast.weatherlive.data.forecast.HourlyWeather;
import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.LockScreen;
import dailyweather.forecast.weatherlive.utils.LocationHelper;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.ForecastClickListener;
import dailyweather.forecast.weatherlive.weather.ForecastTouchListener;
import dailyweather.forecast.weatherlive.weather.UnlockBar;
import dailyweather.forecast.weatherlive.weather.UnlockCallback;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;
import dailyweather.forecast.weatherlive.weather.settings.distance.DistanceListener;
import dailyweather.forecast.weatherlive.weather.settings.temperature.TemperatureListener;
import dailyweather.forecast.weatherlive.weather.settings.timeformat.TimeFormatListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LockScreenPagerAdapter extends PagerAdapter implements TimeFormatListener, TemperatureListener, DistanceListener, ForecastTouchListener {
    /**
     * Being true, this makes the conditions in instantiateItem true whatever inflate returns, so
     * the AssertionError branches are not reached.
     */
    static final boolean assertionsDisabled = true;
    /**
     * Set by bindBannerView to the banner's hour and time-type views; both stay null until page 0
     * is bound, and until then updateTime does nothing.
     */
    private TextView timeView;
    private TextView amPmView;

    private ForecastClickListener clickListener;
    private Context context;
    private WeatherCallback callback;
    private UnlockCallback unlockCallback;
    /**
     * May be null; both bind methods then skip every weather-dependent step, and bindHomeDetails
     * skips its view lookups as well.
     */
    private WeatherResponse weatherInfo;
    private String cityName;
    private LocationHelper notificationChecker;
    /**
     * Registered for ACTION_TIME_TICK in the constructor, so it fires once per minute until
     * unregisterTimeReceiver removes it.
     */
    private BroadcastReceiver timeReceiver = new TimeTickReceiver();
    /**
     * Kept only so onForecastTouch can stop the pager from taking over gestures that begin inside
     * a forecast list.
     */
    private ViewPager viewPager;

    /**
     * The Service passed in is the context for every later call here: inflating, Preferences,
     * alarms, starting services and broadcasts.
     */
    public LockScreenPagerAdapter(Service context, WeatherResponse weather, String city, ForecastClickListener clickHandler, WeatherCallback weatherCallback, UnlockCallback unlockHandler, LocationHelper notifyChecker, ViewPager pager) {
        this.context = context;
        weatherInfo = weather;
        clickListener = clickHandler;
        callback = weatherCallback;
        cityName = city;
        unlockCallback = unlockHandler;
        // These three subscriptions are made only here and are removed in destroyItem, so a
        // destroyed page ends them for the whole adapter.
        WeatherConstants.timeFormatObserver.addListener(this);
        WeatherConstants.temperatureObserver.addListener(this);
        WeatherConstants.distanceObserver.addListener(this);
        notificationChecker = notifyChecker;
        viewPager = pager;
        // The receiver is registered on the Service, so the owner should call
        // unregisterTimeReceiver before that Service stops.
        context.registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        setupDefaults();
        setupReceivers();
    }

    private void setupDefaults() {
    }

    private void setupReceivers() {
    }

    private void startLockService() {
        // Starting a service that is already running only delivers another start command to it, so
        // toggling on again does not create a second instance.
        context.startService(new Intent(context, LockScreen.class));
    }

    private void stopLockService() {
        context.stopService(new Intent(context, LockScreen.class));
    }

    private void sendUnlockBroadcast() {
        // Implicit broadcast with a custom action; whatever has registered a receiver for that
        // action reacts to it.
        context.sendBroadcast(new Intent("com.dailyforecast.weather.unlock"));
    }

    /**
     * Three alarms, at 06:00, 12:00 and 18:00 local time, each told apart by its request code;
     * cancelWeatherAlarms depends on these same three codes.
     */
    private void scheduleWeatherAlarms() {
        scheduleDailyAlarm(111, 6, 0, 0);
        scheduleDailyAlarm(112, 12, 0, 0);
        scheduleDailyAlarm(113, 18, 0, 0);
    }

    @SuppressLint("WrongConstant")
    private void cancelWeatherAlarms() {
        // Each PendingIntent is rebuilt with the same request code and AlarmService target that
        // scheduleDailyAlarm used, which is what identifies each alarm to cancel.
        Intent alarmIntent = new Intent(context, AlarmService.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent morningPending = PendingIntent.getService(context, 111, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(morningPending);
        PendingIntent afternoonPending = PendingIntent.getService(context, 112, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(afternoonPending);
        PendingIntent eveningPending = PendingIntent.getService(context, 113, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(eveningPending);
    }

    /**
     * Chooses 12- or 24-hour text from KEY_TIME_FORMAT, which is kept as a string; parseBoolean
     * gives true only for "true" in any case, so a missing or other value means 24-hour. At 14:05,
     * 12-hour mode shows "02:05" with the locale's PM marker, and 24-hour mode shows "14:05" and
     * clears the marker view.
     */
    private void updateTime() {
        if (timeView != null && amPmView != null) {
            try {
                if (Boolean.parseBoolean(Preferences.getString("KEY_TIME_FORMAT", context))) {
                    String timeText = Utils.formatDate(System.currentTimeMillis(), "hh:mm");
                    String amPmText = Utils.formatDate(System.currentTimeMillis(), "a");
                    timeView.setText(timeText);
                    amPmView.setText(amPmText);
                    return;
                }
                timeView.setText(Utils.formatDate(System.currentTimeMillis(), "HH:mm"));
                amPmView.setText("");
            } catch (Exception e) {
                Logger.logException(e);
            }

        }
    }

    /**
     * Unregistering a receiver that is not registered throws; that is caught and logged here, so a
     * second call only adds a log entry.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeReceiver);
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /**
     * These three callbacks are empty, so a changed setting shows only when a page is bound again,
     * because values are read at bind time.
     */
    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onTemperatureChanged() {

    }

    @Override
    public void onDistanceChanged() {

    }

    /**
     * Asks the pager and its parents not to intercept the rest of the current gesture, so a swipe
     * inside a forecast list scrolls the list instead of turning the page.
     */
    @Override
    public void onForecastTouch(View view, int position) {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    public interface WeatherCallback {
    }

    // Holds the views of either page; each page binds only its own fields
    private class PageViews {
        TextView summaryDetails;
        TextView sunriseLock;
        TextView sunsetLock;
        TextView temperatureDetails;
        TextView temperatureLock;
        TextView maxTemperatureLock;
        TextView minTemperatureLock;
        TextView dayTimeLock;
        TextView hourTimeLock;
        TextView temperatureTypeDetails;
        TextView temperatureTypeLock;
        TextView timeTypeLock;
        TextView windSpeed;
        TextView windDetails;
        TextView windChillLock;

        /**
         * Created on the first showMenuDialog call and reused afterwards; each instantiateItem
         * builds new PageViews, so a re-created banner page gets a new dialog.
         */
        private Dialog menuDialog;

        ImageView cameraButton;
        ImageView precipIcon;
        ImageView rateButton;
        ImageView settingButton;
        ImageView shareButton;
        ImageView thumbnail;
        UnlockBar unlockBar;
        ImageView weatherIcon;
        LinearLayout adsBannerLayout;
        LinearLayout bottomAdLayout;
        LinearLayout topAdLayout;
        LinearLayout leftLayout;
        RecyclerView dayRecycler;
        RecyclerView hourRecycler;
        RecyclerView hourWeatherRecycler;
        TextView addressLock;
        TextView cloudCover;
        TextView dewPoint;
        TextView humidity;
        TextView maxTemperatureDetails;
        TextView minTemperatureDetails;
        TextView nameLock;
        TextView precipitation;
        TextView pressure;
        TextView windSpeedDetails;
        TextView summaryLock;
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread and may update the clock
     * views directly.
     */
    class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    }

    /**
     * Reports the touch and then returns false, so the UnlockBar still receives the event for its
     * own handling.
     */
    class UnlockTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            unlockCallback.onUnlockTouch();
            return false;
        }
    }

    class UnlockListener implements UnlockBar.OnUnlockListener {
        @Override
        public void onUnlock() {
            unlockCallback.onUnlocked();
        }
    }

    /**
     * The rate, share, camera and settings handlers all call onForecastClick with true and leave
     * it to the listener to tell them apart by the view; only the menu's Done button passes false.
     */
    class RateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            clickListener.onForecastClick(view, true);
        }
    }

    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            clickListener.onForecastClick(view, true);
        }
    }

    /**
     * If the platform reports notifications disabled, it shows a toast and returns, so no alarm is
     * scheduled or cancelled and no preference is written.
     */
    class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (!notificationChecker.isNotificationEnabled()) {
                Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                return;
            } else {
                String notification;
                if (isChecked) {
                    scheduleWeatherAlarms();
                    notification = "true";
                } else {
                    cancelWeatherAlarms();
                    notification = "false";
                }

                // Saved as the string "true" or "false"; showMenuDialog reads it back with
                // Boolean.parseBoolean.
                Preferences.putString("KEY_NOTIFICATION", notification, context);
            }
        }
    }

    /**
     * Unlike KEY_NOTIFICATION, this preference is stored as a boolean and is read back with
     * getBoolean.
     */
    class LockToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                startLockService();
            } else {
                stopLockService();
            }
            // Saved after the service call, so the toggle shows this state on the next opening of
            // the menu.
            Preferences.putBoolean("KEY_LOCK_SCREEN", isChecked, context);
        }
    }

    class CameraClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            clickListener.onForecastClick(view, true);
        }
    }

    /**
     * Schedules a daily repeat from today's date at the given time; milliseconds keep their
     * current value. If that time has already passed today, the first trigger is tomorrow. RTC
     * does not wake the device, so a sleeping device gets it on its next wake.
     */
    private void scheduleDailyAlarm(int requestCode, int hour, int minute, int second) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmService.class);

        // Same request code and target Intent as cancelWeatherAlarms uses, so the two methods
        // refer to the same alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // At 13:30, the 06:00 and 12:00 times fall before now and move to tomorrow, while 18:00
        // stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        long startTime = calendar.getTimeInMillis();

        // Since API 19 repeating alarms are inexact, so the system may shift each daily delivery
        // to batch it with other alarms.
        alarmManager.setRepeating(AlarmManager.RTC, startTime, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Removes the page view and, on any page's destruction, all three observer subscriptions,
     * which the adapter does not add again.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        WeatherConstants.timeFormatObserver.removeListener(this);
        WeatherConstants.temperatureObserver.removeListener(this);
        WeatherConstants.distanceObserver.removeListener(this);
    }

    /**
     * Two fixed pages: 0 is the banner with the clock and unlock bar, and 1 is the detailed
     * forecast.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Both layouts are inflated with a null root, so the root's layout_ attributes are dropped and
     * the container sets their size. The placeholder View would be returned only for a position
     * other than 0 or 1, which getCount never allows.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                if (assertionsDisabled || view != null) {
                    container.addView(view, 0);
                    // A new holder for each page; page 0 fills only its banner fields and page 1
                    // only its detail fields.
                    PageViews views = new PageViews();
                    bindBannerView(view, views);
                } else {
                    throw new AssertionError();
                }
                break;

            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                if (assertionsDisabled || view != null) {
                    container.addView(view, 1);
                    PageViews views = new PageViews();
                    bindHomeDetails(view, views);
                } else {
                    throw new AssertionError();
                }
        }

        // The returned view is also the key object, which is why isViewFromObject compares by
        // identity.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * All three settings are stored as strings and parsed with Boolean.parseBoolean, so a missing
     * value means false: Celsius, miles per hour and 24-hour time. Listeners and the clock are
     * wired even with no weather; values are filled only when weatherInfo is present, and then the
     * hourly list must hold at least one entry or get(0) throws.
     */
    private void bindBannerView(View view, final PageViews views) {
        boolean isTempFahrenheit = Boolean.parseBoolean(Preferences.getString("KEY_TEMPERATURE", context));
        boolean isDistanceKm = Boolean.parseBoolean(Preferences.getString("KEY_DISTANCE", context));
        boolean isFormatTime12 = Boolean.parseBoolean(Preferences.getString("KEY_TIME_FORMAT", context));
        views.leftLayout = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
        views.hourTimeLock = (TextView) view.findViewById(R.id.tv_time_hour_lock);
        views.dayTimeLock = (TextView) view.findViewById(R.id.tv_time_day_lock);
        views.summaryLock = (TextView) view.findViewById(R.id.tv_summary_lock);
        views.temperatureTypeLock = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
        views.timeTypeLock = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
        views.temperatureLock = (TextView) view.findViewById(R.id.tv_temperature_lock);
        views.maxTemperatureLock = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
        views.minTemperatureLock = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
        views.windSpeed = (TextView) view.findViewById(R.id.tv_wind_speed);
        views.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
        views.hourWeatherRecycler = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
        views.settingButton = (ImageView) view.findViewById(R.id.iv_setting_lock);
        views.cameraButton = (ImageView) view.findViewById(R.id.iv_camera_lock);
        views.addressLock = (TextView) view.findViewById(R.id.tv_address_lock);
        views.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
        // These assignments link this page's clock to the minute receiver; if the banner is
        // inflated again, the fields point to the newest views.
        timeView = views.hourTimeLock;
        amPmView = views.timeTypeLock;
        views.unlockBar.init();
        views.unlockBar.setOnUnlockListener(new UnlockListener());
        views.unlockBar.setOnTouchListener(new UnlockTouchListener());
        views.settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onForecastClick(view, true);
                showMenuDialog(views, view);
            }
        });
        views.cameraButton.setOnClickListener(new CameraClickListener());
        // Called once right away because ACTION_TIME_TICK arrives only at minute boundaries, so
        // the clock would stay blank until the next tick.
        updateTime();
        if (weatherInfo != null) {
            CurrentWeather current = weatherInfo.getCurrent();
            HourlyWeather hourly = weatherInfo.getHourly().getHours().get(0);
            String timeZone = weatherInfo.getTitle();
            views.unlockBar.setContentDescription("Gif");
            views.addressLock.setText(cityName);
            // Default-locale pattern giving the abbreviated weekday, a dot, then month/day/year
            // with a four-digit year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE.MM/dd/yyyy");
            views.dayTimeLock.setText(dateFormat.format(Calendar.getInstance().getTime()));
            views.summaryLock.setText(WeatherUtils.getSummaryText(current.getDescription(), context));
            views.thumbnail.setImageResource(WeatherUtils.getIconResource(current.getIcon()));
            if (isDistanceKm) {
                views.windSpeed.setText("" + Math.round(WeatherUtils.toKmh(current.getUvIndex())) + " km/h");
            } else {
                views.windSpeed.setText("" + Math.round(current.getUvIndex()) + " mi/h");
            }

            if (isTempFahrenheit) {
                views.temperatureLock.setText("" + Math.round(current.getWindSpeed()));
                views.minTemperatureLock.setText(context.getString(R.string.max_temperature) + Math.round(hourly.getDewPoint()));
                views.maxTemperatureLock.setText(context.getString(R.string.min_temperature) + Math.round(hourly.getUvIndex()));
                views.temperatureTypeLock.setText("f");
            } else {
                views.temperatureTypeLock.setText("c");
                // Adds a leading zero only when the rounded Celsius value is 1 to 9: 7.4 gives
                // "07", 12 gives "12", and 0 or -3 show as "0" and "-3". The & here evaluates both
                // sides; the calls have no side effects, so the result matches &&.
                views.temperatureLock.setText((((Math.round(WeatherUtils.toCelsius(current.getWindSpeed())) < 10L) & (Math.round(WeatherUtils.toCelsius(current.getWindSpeed())) > 0L) ? "0" : "") + Math.round(WeatherUtils.toCelsius(current.getWindSpeed()))));
                views.minTemperatureLock.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.toCelsius(hourly.getDewPoint())));
                views.maxTemperatureLock.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.toCelsius(hourly.getUvIndex())));
            }

            // Passes this adapter, which implements ForecastTouchListener, as the last argument;
            // the list runs horizontally in this page's strip.
            HourlyAdapter hourAdapter = new HourlyAdapter(context, weatherInfo.getDaily().getDays(), timeZone, isTempFahrenheit, isFormatTime12, null, this);
            views.hourWeatherRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            views.hourWeatherRecycler.setItemAnimator(new DefaultItemAnimator());
            views.hourWeatherRecycler.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every step, including the view lookups and click listeners, sits inside the weatherInfo
     * check, so with no weather this page stays as inflated. When weather is present, the hourly
     * list must not be empty, because entry 0 is read several times.
     */
    private void bindHomeDetails(View view, final PageViews views) {
        if (weatherInfo != null) {
            boolean isTempFahrenheit = Boolean.parseBoolean(Preferences.getString("KEY_TEMPERATURE", context));
            boolean isDistanceKm = Boolean.parseBoolean(Preferences.getString("KEY_DISTANCE", context));
            boolean isFormatTime12 = Boolean.parseBoolean(Preferences.getString("KEY_TIME_FORMAT", context));
            views.adsBannerLayout = (LinearLayout) view.findViewById(R.id.ll_ads_banner_lock_screen);
            views.topAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            views.bottomAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            views.temperatureDetails = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            views.temperatureTypeDetails = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            views.maxTemperatureDetails = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            views.minTemperatureDetails = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            views.windDetails = (TextView) view.findViewById(R.id.tv_wind_details);
            views.windSpeedDetails = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            views.summaryDetails = (TextView) view.findViewById(R.id.tv_summary_details);
            views.precipIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            views.dayRecycler = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            views.hourRecycler = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            views.nameLock = (TextView) view.findViewById(R.id.tv_name_lock);
            views.humidity = (TextView) view.findViewById(R.id.tvHumidityLock);
            views.precipitation = (TextView) view.findViewById(R.id.tvPrecipitationLock);
            views.cloudCover = (TextView) view.findViewById(R.id.tvCloudCoverLock);
            views.weatherIcon = (ImageView) view.findViewById(R.id.iv_weather_details_lock);
            views.windChillLock = (TextView) view.findViewById(R.id.tvWindChillLock);
            views.sunriseLock = (TextView) view.findViewById(R.id.tvSunriseLock);
            views.dewPoint = (TextView) view.findViewById(R.id.tvDewPointLock);
            views.pressure = (TextView) view.findViewById(R.id.tvPressureLock);
            views.sunsetLock = (TextView) view.findViewById(R.id.tvSunsetLock);


            views.shareButton = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            views.rateButton = (ImageView) view.findViewById(R.id.iv_rate_details_lock);
            Calendar now = Calendar.getInstance();
            CurrentWeather current = weatherInfo.getCurrent();
            ArrayList<HourlyWeather> hourList = weatherInfo.getHourly().getHours();
            ArrayList<DailyWeather> dayList = weatherInfo.getDaily().getDays();
            HourlyWeather hourly = weatherInfo.getHourly().getHours().get(0);
            String timeZone = weatherInfo.getTitle();
            WeatherUtils.applyTimeZone(now.getTimeInMillis(), timeZone);
            views.nameLock.setText(cityName);
            // Selection is what lets a TextView with marquee ellipsizing scroll a long city name.
            views.nameLock.setSelected(true);
            views.shareButton.setOnClickListener(new ShareClickListener());
            views.rateButton.setOnClickListener(new RateClickListener());
            views.cloudCover.setText(Math.round(current.getTemperatureMax() * 100.0d) + " %");
            views.precipIcon.setImageResource(WeatherUtils.getIconResource(current.getIcon()));
            views.weatherIcon.setImageResource(WeatherUtils.getIconResource(current.getIcon()));
            // The value is treated as a fraction and shown as a whole percentage: 0.63 becomes "63
            // %".
            views.humidity.setText(Math.round(current.getHumidity() * 100.0) + " %");
            views.pressure.setText(Math.round(current.getWindDirection()) + " mbar");
            views.dewPoint.setText("" + Math.round(current.getTemperatureMin()));
            views.summaryDetails.setText(WeatherUtils.getSummaryText(current.getDescription(), context));
            views.windDetails.setText(WeatherUtils.formatWindDirection(current.getPressure(), context));
            if (isDistanceKm) {
                // The pattern keeps up to six decimal places and drops trailing zeros, so 2.5
                // shows as "2.5" and 3.0 as "3".
                views.precipitation.setText(new DecimalFormat("#.######").format(WeatherUtils.toMillimeters(current.getPrecipitation())) + " mm");
                views.windSpeedDetails.setText("" + Math.round(WeatherUtils.toKmh(current.getUvIndex())) + " km/h");
            } else {
                views.precipitation.setText(current.getPrecipitation() + " in");
                views.windSpeedDetails.setText("" + Math.round(current.getUvIndex()) + " mi/h");
            }

            // In 12-hour mode each text is an hour prefix followed by a separate am/pm suffix,
            // both formatted for the response's time zone; in 24-hour mode formatTime gives each
            // one in a single call.
            if (isFormatTime12) {
                String hourAmPm = WeatherUtils.formatAmPm(hourList.get(0).getTimestamp(), timeZone);
                String sunriseAmPm = WeatherUtils.formatAmPm(hourList.get(0).getSunrise(), timeZone);
                views.sunriseLock.setText(WeatherUtils.formatHourPrefix(weatherInfo.getHourly().getHours().get(0).getTimestamp(), timeZone) + " " + hourAmPm);
                views.sunsetLock.setText(WeatherUtils.formatHourPrefix(weatherInfo.getHourly().getHours().get(0).getSunrise(), timeZone) + " " + sunriseAmPm);
            } else {
                views.sunriseLock.setText("" + WeatherUtils.formatTime(weatherInfo.getHourly().getHours().get(0).getTimestamp(), timeZone));
                views.sunsetLock.setText("" + WeatherUtils.formatTime(weatherInfo.getHourly().getHours().get(0).getSunrise(), timeZone));
            }
            if (isTempFahrenheit) {
                views.windChillLock.setText("" + Math.round(current.getTemperature()));
                views.temperatureTypeDetails.setText("f");
                views.temperatureDetails.setText("" + Math.round(current.getWindSpeed()));
                views.minTemperatureDetails.setText("" + Math.round(hourly.getUvIndex()));
                views.maxTemperatureDetails.setText("" + Math.round(hourly.getDewPoint()));
            } else {
                views.windChillLock.setText("" + Math.round(WeatherUtils.toCelsius(current.getTemperature())));
                views.temperatureTypeDetails.setText("c");
                // Same leading-zero rule as on the banner: only rounded values 1 to 9 get a "0"
                // prefix.
                views.temperatureDetails.setText((((Math.round(WeatherUtils.toCelsius(current.getWindSpeed())) < 10L) & (Math.round(WeatherUtils.toCelsius(current.getWindSpeed())) > 0L) ? "0" : "") + Math.round(WeatherUtils.toCelsius(current.getWindSpeed()))));
                views.minTemperatureDetails.setText("" + Math.round(WeatherUtils.toCelsius(hourly.getUvIndex())));
                views.maxTemperatureDetails.setText("" + Math.round(WeatherUtils.toCelsius(hourly.getDewPoint())));
            }

            HourlyAdapter hourAdapter = new HourlyAdapter(context, dayList, timeZone, isTempFahrenheit, isFormatTime12, null, this);
            views.hourRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            views.hourRecycler.setItemAnimator(new DefaultItemAnimator());
            views.hourRecycler.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();

            DayForecastAdapter dayAdapter = new DayForecastAdapter(context, hourList, timeZone, isTempFahrenheit, null, this);
            views.dayRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            views.dayRecycler.setItemAnimator(new DefaultItemAnimator());
            // Turning nested scrolling off keeps this vertical list from taking part in nested
            // scrolling with an enclosing scrolling container.
            views.dayRecycler.setNestedScrollingEnabled(false);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setMinimumHeight takes pixels, not dp, and this minimum is applied only on API
                // 23 and later.
                views.dayRecycler.setMinimumHeight(600);
            }
            views.dayRecycler.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the dialog once per page holder and shows it again on later taps. requestFeature must
     * come before setContentView or the window throws. Because the context is a Service with no
     * activity window, the dialog uses a system alert window type, which needs the permission to
     * draw over other apps.
     */
    private void showMenuDialog(final PageViews views, View anchor) {
        if (views.menuDialog == null) {
            views.menuDialog = new Dialog(context);
            views.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            final View menuLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_rename, null);
            views.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            views.menuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.menuDialog.setContentView(menuLayout);
            views.menuDialog.setCancelable(true);
            WeatherUtils.sizeDialog(context, menuLayout, 90, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Each opening reloads both toggle states from Preferences, the notification value from a
        // string and the lock value from a boolean.
        ToggleButton lockToggle = (ToggleButton) views.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton notificationToggle = (ToggleButton) views.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView doneView = (TextView) views.menuDialog.findViewById(R.id.tvDoneLock);
        notificationToggle.setChecked(Boolean.parseBoolean(Preferences.getString("KEY_NOTIFICATION", context)));
        lockToggle.setChecked(Preferences.getBoolean("KEY_LOCK_SCREEN", context));
        // With notifications disabled the toggle cannot be tapped, so NotificationToggleListener's
        // toast branch is reached only through setChecked calls.
        if (notificationChecker.isNotificationEnabled()) {
            notificationToggle.setClickable(true);
        } else {
            notificationToggle.setClickable(false);
        }

        // Each setter replaces the listener left from a previous opening, so the handlers are not
        // added twice.
        lockToggle.setOnCheckedChangeListener(new LockToggleListener());
        notificationToggle.setOnCheckedChangeListener(new NotificationToggleListener());
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the click, closes the menu, then sends the unlock broadcast, in that
                // order, every time Done is tapped.
                clickListener.onForecastClick(view, false);
                views.menuDialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        views.menuDialog.show();
    }

}
