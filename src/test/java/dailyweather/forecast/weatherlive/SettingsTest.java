/*
 * Tests the first-run settings screen Activity_Setting and the toggles in MainActivity's drawer.
 * Each test clicks views, then reads what they left in Preferences, in AlarmManager and in three
 * static observers from WeatherConstants. listen registers listeners on those observers that each
 * append one letter to told, so the letters record the order of notifications; stop removes them
 * again. alarmHours turns the alarms scheduled for a service into the set of hours at which they
 * fire. saved writes the preferences that MainActivity reads its toggles from.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ToggleButton;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.data.Settings2;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;
import dailyweather.forecast.weatherlive.weather.settings.distance.DistanceListener;
import dailyweather.forecast.weatherlive.weather.settings.temperature.TemperatureListener;
import dailyweather.forecast.weatherlive.weather.settings.timeformat.TimeFormatListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import weatherstub.StubServer;

/** The first-run settings screen and the drawer's settings toggles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the three listeners below; T, D and F are appended in the order the temperature,
     * distance and time format observers fire.
     */
    private final StringBuilder told = new StringBuilder();
    private final TemperatureListener temperature = () -> told.append('T');
    private final DistanceListener distance = () -> told.append('D');
    private final TimeFormatListener timeFormat = () -> told.append('F');
    private StubServer server;

    @Before
    public void listen() throws Exception {
        server = TestServer.start();
        WeatherConstants.temperatureObserver.addListener(temperature);
        WeatherConstants.distanceObserver.addListener(distance);
        WeatherConstants.timeFormatObserver.addListener(timeFormat);
    }

    @After
    public void stop() {
        // The observers are static fields of WeatherConstants, so without removal these listeners
        // would stay registered after this test instance is done.
        WeatherConstants.temperatureObserver.removeListener(temperature);
        WeatherConstants.distanceObserver.removeListener(distance);
        WeatherConstants.timeFormatObserver.removeListener(timeFormat);
        server.stop();
    }

    @Test
    public void doneSavesSchedulesNotifiesAndThenForwardsWidgetPlace() {
        Activity_Setting setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        setting.findViewById(R.id.tgTemperature_setting).performClick();
        setting.findViewById(R.id.tgNotifi_settings).performClick();
        setting.findViewById(R.id.tg_notifi_second_settings).performClick();
        // Temperature, notification and second notification toggles are flipped before Done; the
        // assertions expect every other setting to be saved with its default.
        setting.findViewById(R.id.tvDone).performClick();

        assertEquals(MainActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setting.isFinishing());
        assertEquals("true", Preferences.getString("KEY_TEMPERATURE", app));
        assertEquals("false", Preferences.getString("KEY_DISTANCE", app));
        assertEquals("false", Preferences.getString("KEY_TIME_FORMAT", app));
        assertEquals("true", Preferences.getString("KEY_NOTIFICATION", app));
        assertTrue(Preferences.getBoolean("KEY_NOTIFICATION_SECOND", app));
        assertFalse(Preferences.getBoolean("KEY_LOCK_SCREEN", app));
        assertTrue(Preferences.getBoolean("KEY_CURRENT_LOCATION", app));
        assertTrue(((Settings2) Preferences.getObject("KEY_SETTINGS", Settings2.class, app)).darkMode);
        // AlarmService is expected at hours 6, 12 and 18 and NotificationService at a single hour;
        // the set collapses equal hours, so size 1 means one distinct hour.
        assertEquals(Set.of(6, 12, 18), alarmHours(AlarmService.class));
        assertEquals(1, alarmHours(NotificationService.class).size());
        // Done notifies all three observers, temperature, then time format, then distance,
        // although temperature is the only one of them whose toggle was clicked.
        assertEquals("TFD", told.toString());

        Intent fromWidget = new Intent(app, Activity_Setting.class).putExtra("KEY_LOCATION_WIDGET", "London,GB");
        // Built with a KEY_LOCATION_WIDGET extra, the screen forwards to MainActivity during
        // setup, without a click on Done. It passes the place on and adds KEY_HAS_WIDGET.
        Activity_Setting again = Robolectric.buildActivity(Activity_Setting.class, fromWidget).setup().get();
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("London,GB", home.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(home.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(again.isFinishing());
    }

    @Test
    public void drawerTogglesStartFromSavedValuesAndSaveNotifyAndSchedule() {
        // Temperature and time format are saved as true, distance and alarm as false, so the
        // initial checked states show that each toggle reads its own key.
        saved("true", "false", "true", "false");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton temperatureToggle = main.findViewById(R.id.tgTemperature);
        ToggleButton distanceToggle = main.findViewById(R.id.tgDistance);
        ToggleButton timeToggle = main.findViewById(R.id.tg_time_format_menu);
        ToggleButton alarmToggle = main.findViewById(R.id.tg_alarm);
        assertTrue(temperatureToggle.isChecked());
        assertFalse(distanceToggle.isChecked());
        assertTrue(timeToggle.isChecked());
        assertFalse(alarmToggle.isChecked());

        temperatureToggle.performClick();
        distanceToggle.performClick();
        timeToggle.performClick();
        assertEquals("false", Preferences.getString("KEY_TEMPERATURE", app));
        assertEquals("true", Preferences.getString("KEY_DISTANCE", app));
        assertEquals("false", Preferences.getString("KEY_TIME_FORMAT", app));
        // Unlike Done, each drawer toggle notifies at once, so the letters follow the click order.
        assertEquals("TDF", told.toString());

        alarmToggle.performClick();
        assertEquals(Set.of(6, 12, 18), alarmHours(AlarmService.class));
        assertEquals("true", Preferences.getString("KEY_NOTIFICATION", app));
        // Turning the alarm off cancels every AlarmService alarm and saves false.
        alarmToggle.performClick();
        assertTrue(alarmHours(AlarmService.class).isEmpty());
        assertEquals("false", Preferences.getString("KEY_NOTIFICATION", app));
    }

    @Test
    public void withNotificationsDisabledNeitherScreenTouchesAlarms() {
        // With notifications blocked at the NotificationManager, both screens are expected to warn
        // with a toast instead of scheduling.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Activity_Setting setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        setting.findViewById(R.id.tgNotifi_settings).performClick();
        setting.findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertTrue(alarmHours(AlarmService.class).isEmpty());
        assertEquals(MainActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        saved("false", "false", "false", "false");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears earlier toasts so the count below covers only the two drawer clicks, one toast
        // each.
        ShadowToast.reset();
        main.findViewById(R.id.tg_alarm).performClick();
        main.findViewById(R.id.tg_notifi_second).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(alarmHours(AlarmService.class).isEmpty());
        assertTrue(alarmHours(NotificationService.class).isEmpty());
        assertEquals("false", Preferences.getString("KEY_NOTIFICATION", app));
        assertFalse(Preferences.getBoolean("KEY_NOTIFICATION_SECOND", app));
    }

    private void saved(String temperature, String distance, String timeFormat, String alarm) {
        // MainActivity is built directly in these tests, so the values must be stored before it is
        // created for its toggles to read them.
        Preferences.putString("KEY_REMEMBER", "true", app);
        Preferences.putString("KEY_TEMPERATURE", temperature, app);
        Preferences.putString("KEY_DISTANCE", distance, app);
        Preferences.putString("KEY_TIME_FORMAT", timeFormat, app);
        Preferences.putString("KEY_NOTIFICATION", alarm, app);
    }

    /** The hour of day of each scheduled alarm that starts this service. */
    private Set<Integer> alarmHours(Class<?> service) {
        // TreeSet keeps hours sorted and unique, so two alarms in the same hour count once.
        Set<Integer> hours = new TreeSet<>();
        for (var alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches on the class named in the PendingIntent's saved Intent, so alarms that start
            // other services are skipped.
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                // Calendar.getInstance uses the default time zone, so an alarm at 06:00 local time
                // yields 6.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(alarm.triggerAtTime);
                hours.add(calendar.get(Calendar.HOUR_OF_DAY));
            }
        }
        return hours;
    }
}
