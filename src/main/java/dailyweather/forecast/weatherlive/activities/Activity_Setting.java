/*
 * Collects six on/off choices from toggle buttons into a Settings2 object. When Done is tapped, it
 * writes them to Preferences, schedules or cancels repeating AlarmManager jobs and notifies the
 * three WeatherConstants observers. Each toggle's listener only sets one field of settings, so
 * nothing is saved until SaveClickListener runs. The save handler sets KEY_REMEMBER, and once that
 * holds "true", onResume skips this screen and forwards straight to MainActivity. The activity
 * registers itself with the three observers in onCreate and removes itself in onDestroy.
 */
package dailyweather.forecast.weatherlive.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.Settings2;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.utils.LocationHelper;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;
import dailyweather.forecast.weatherlive.weather.settings.distance.DistanceListener;
import dailyweather.forecast.weatherlive.weather.settings.temperature.TemperatureListener;
import dailyweather.forecast.weatherlive.weather.settings.timeformat.TimeFormatListener;

import java.util.Calendar;

public class Activity_Setting extends BaseActivity implements TimeFormatListener, TemperatureListener, DistanceListener {
    /**
     * Working copy of the choices, filled by the toggle listeners and read by SaveClickListener.
     * It starts from Settings2's own field values, not from stored preferences, so a toggle the
     * user never flips leaves its field at that starting value.
     */
    private Settings2 settings = new Settings2();
    /**
     * Kept as a field because onActivityResult must uncheck it when the overlay permission is
     * still missing.
     */
    private ToggleButton lockToggle;
    /**
     * Consulted at creation, to make the notification toggles clickable or not, and again at save
     * time, to decide whether any alarm is touched.
     */
    private LocationHelper notificationChecker;
    /**
     * Registers a once-a-day repeating RTC alarm that starts AlarmService. The request code id
     * tells the alarms apart, so scheduling the same id again replaces that alarm instead of
     * adding a second one.
     */
    private void scheduleDailyAlarm(int id, int hours, int minutes, int seconds) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getContext(), AlarmService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, id, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // First run at the given time, then once a day
        Calendar calendar = Calendar.getInstance();
        // Only the clock fields change. If that time has already passed today, the first trigger
        // is tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        // Example: at 14:30, a call for 12:00:00 gives today 12:00, which is earlier than now, so
        // the first trigger moves to tomorrow 12:00. The milliseconds keep their current value.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // If getSystemService returns null, nothing is scheduled and no error is reported.
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * Starts a repeating alarm for NotificationService under request code 0. It fires immediately
     * and then every thirty minutes, and cancelNotificationAlarm must build the same Intent and
     * request code to find it.
     */
    private void startNotificationAlarm() {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getContext(), NotificationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Starts now and repeats every half hour
        Calendar calendar = Calendar.getInstance();

        // An RTC alarm does not wake a sleeping device; it is delivered when the device next
        // wakes.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR,
                pendingIntent);
    }

    /**
     * Cancels by rebuilding a PendingIntent with the same component and request code 0.
     * FLAG_CANCEL_CURRENT drops any existing one before the new one is passed to
     * AlarmManager.cancel.
     */
    private void cancelNotificationAlarm() {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getContext(), NotificationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The request codes 111, 112 and 113 give three independent daily alarms at 06:00, 12:00 and
     * 18:00. cancelWeatherAlarms relies on these exact codes.
     */
    private void scheduleWeatherAlarms() {
        scheduleDailyAlarm(111, 6, 0, 0);
        scheduleDailyAlarm(112, 12, 0, 0);
        scheduleDailyAlarm(113, 18, 0, 0);
    }

    /**
     * Undoes scheduleWeatherAlarms by rebuilding a matching PendingIntent for each of the three
     * request codes and cancelling it. A code left out here would leave that daily alarm running.
     */
    private void cancelWeatherAlarms() {
        Intent alarmIntent = new Intent(this, AlarmService.class);

        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 111, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        pendingIntent = PendingIntent.getService(this, 112, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);

        pendingIntent = PendingIntent.getService(this, 113, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Called through WeatherConstants.temperatureObserver, which includes this activity's own save
     * handler; the body does nothing, and neither do the two callbacks below.
     */
    @Override
    public void onTemperatureChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onDistanceChanged() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return with request code 1102, if the overlay permission is still not granted, the
        // lock toggle is unchecked. That fires LockListener with false, which clears
        // settings.notify.
        if (requestCode == 1102
                && !WeatherUtils.hasOverlayPermission(this)) {
            lockToggle.setChecked(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must stay paired with the removeListener calls in onDestroy, or the static observers
        // keep a reference to a destroyed activity.
        WeatherConstants.timeFormatObserver.addListener(this);
        WeatherConstants.temperatureObserver.addListener(this);
        WeatherConstants.distanceObserver.addListener(this);

        notificationChecker = new LocationHelper(getContext());
        ToggleButton toggleDistanceButton;
        ToggleButton toggleTempButton;
        ToggleButton timeFormatButton;
        ToggleButton toggleNotification;
        ToggleButton toggleNotificationSecond;
        TextView doneButton;

        doneButton = (TextView) findViewById(R.id.tvDone);
        toggleDistanceButton = (ToggleButton) findViewById(R.id.tgDistance_setting);

        toggleTempButton = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatButton = (ToggleButton) findViewById(R.id.tg_format_time_setting);

        lockToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        toggleNotification = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        toggleNotificationSecond = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);

        assert toggleTempButton != null;
        // Inside this class body, the name TemperatureListener means the inner CompoundButton
        // listener below, which shadows the imported interface. So this creates a toggle listener,
        // not an observer; the same holds for the next two lines.
        toggleTempButton.setOnCheckedChangeListener(new TemperatureListener());

        assert toggleDistanceButton != null;
        toggleDistanceButton.setOnCheckedChangeListener(new DistanceListener());

        assert timeFormatButton != null;
        timeFormatButton.setOnCheckedChangeListener(new TimeFormatListener());

        // LockListener may launch the overlay permission request, and its outcome arrives in
        // onActivityResult.
        lockToggle.setOnCheckedChangeListener(new LockListener());
        toggleNotification.setOnCheckedChangeListener(new NotificationListener());
        toggleNotificationSecond.setOnCheckedChangeListener(new SecondNotificationListener());

        // When this is false, both notification toggles ignore taps but keep whatever checked
        // state the layout gave them.
        boolean notificationEnabled = notificationChecker.isNotificationEnabled();
        toggleNotification.setClickable(notificationEnabled);

        toggleNotificationSecond.setClickable(notificationEnabled);
        assert doneButton != null;
        doneButton.setOnClickListener(new SaveClickListener());

    }


    @Override
    protected void onDestroy() {
        WeatherConstants.timeFormatObserver.removeListener(this);
        WeatherConstants.temperatureObserver.removeListener(this);
        WeatherConstants.distanceObserver.removeListener(this);
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is stored as a string. parseBoolean treats anything other than "true", null
        // included, as false, so this screen stays until a save has happened.
        boolean isRemember = Boolean.parseBoolean(Preferences.getString("KEY_REMEMBER", this));
        if (isRemember) {
            Intent mIntent = new Intent(Activity_Setting.this, MainActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget location extra is forwarded only when present, and KEY_HAS_WIDGET is
            // added only in that case.
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey(
                    "KEY_LOCATION_WIDGET")) {
                mIntent.putExtra("KEY_LOCATION_WIDGET", getIntent()
                        .getExtras().getString("KEY_LOCATION_WIDGET"));
                mIntent.putExtra("KEY_HAS_WIDGET", true);
            }

            // remove the transition completely
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // finish runs before startActivity. NO_ANIMATION together with
            // overridePendingTransition(0, 0) makes the hand-off show no transition.
            finish();
            startActivity(mIntent);
            overridePendingTransition(0, 0);
        }

    }

    /**
     * Runs the base behaviour and then finish; unlike the Done button, this path saves nothing.
     */
    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
    }

    /**
     * Checking the toggle without overlay permission starts the permission request, yet notify
     * records the checked state at once. onActivityResult later unchecks the toggle if the
     * permission was not granted.
     */
    class LockListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked && !WeatherUtils.hasOverlayPermission(Activity_Setting.this)) {
                WeatherUtils.requestOverlayPermission(Activity_Setting.this);
            }
            settings.notify = isChecked;
        }
    }

    /**
     * Copies the toggle state into darkMode, which the save handler writes under KEY_TEMPERATURE.
     */
    class TemperatureListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.darkMode = isChecked;
        }
    }

    /**
     * enabled is later written under KEY_DISTANCE.
     */
    class DistanceListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.enabled = isChecked;
        }
    }

    /**
     * metric is later written under KEY_TIME_FORMAT.
     */
    class TimeFormatListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.metric = isChecked;
        }
    }

    /**
     * At save time, vibrate decides whether the three daily AlarmService alarms are scheduled or
     * cancelled, and it is stored under KEY_NOTIFICATION.
     */
    class NotificationListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.vibrate = isChecked;
        }
    }

    /**
     * At save time, sound decides whether the half-hourly NotificationService alarm runs, and it
     * is stored under KEY_NOTIFICATION_SECOND.
     */
    class SecondNotificationListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.sound = isChecked;
        }
    }

    /**
     * Commits everything in order: starts MainActivity, writes the preferences, applies the alarm
     * state, notifies the observers and finishes.
     */
    class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // go to MainActivity;
            startActivity(new Intent(getContext(), MainActivity.class));
            overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);


            Preferences.putBoolean("KEY_FIRT_SETTINGS", true, getContext());

            // Storing "true" here is what makes onResume skip this screen from now on.
            Preferences.putString("KEY_REMEMBER", "true", getInstance());
            // The whole Settings2 object goes under KEY_SETTINGS, and each field is also stored
            // under its own key. Some are written as strings via "" + boolean (for example "true")
            // and others as booleans, so readers must use the matching getter.
            Preferences.putObject(settings, "KEY_SETTINGS", getContext());
            Preferences.putString("KEY_TIME_FORMAT", "" + settings.metric,
                    getInstance());
            Preferences.putString("KEY_DISTANCE", "" + settings.enabled,
                    getInstance());
            Preferences.putString("KEY_TEMPERATURE", "" + settings.darkMode,
                    getInstance());
            Preferences.putBoolean("KEY_LOCK_SCREEN", settings.notify,
                    getContext());
            Preferences.putString("KEY_NOTIFICATION", "" + settings.vibrate,
                    getContext());
            Preferences.putBoolean("KEY_NOTIFICATION_SECOND", settings.sound,
                    getContext());
            // KEY_CURRENT_LOCATION is set to true on every save, whatever the toggles say;
            // MyLocationActivity reads and changes this key.
            Preferences.putBoolean("KEY_CURRENT_LOCATION", true, getContext());

            // Without notification permission, the daily alarms are left as they are and a toast
            // is shown. The check repeats below for the half-hourly alarm, so in that case two
            // toasts are queued.
            if (!notificationChecker.isNotificationEnabled()) {
                Toast.makeText(getContext(), R.string.txt_enable_notification,
                        Toast.LENGTH_LONG).show();
            } else {
                if (settings.vibrate) {
                    scheduleWeatherAlarms();

                } else {
                    cancelWeatherAlarms();
                }

            }

            // Same check, now for the NotificationService alarm driven by settings.sound.
            if (!notificationChecker.isNotificationEnabled()) {
                Toast.makeText(getContext(), R.string.txt_enable_notification,
                        Toast.LENGTH_LONG).show();
            } else {
                if (settings.sound) {
                    startNotificationAlarm();
                } else {
                    cancelNotificationAlarm();
                }

            }

            // The observers, including this activity itself, are notified only after all the
            // writes above.
            WeatherConstants.temperatureObserver.notifyListeners();
            WeatherConstants.timeFormatObserver.notifyListeners();
            WeatherConstants.distanceObserver.notifyListeners();
            finish();

        }
    }
}
