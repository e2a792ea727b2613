/*
 * Robolectric tests of two notifications against the local HTTP server: the daily alarm, turned on
 * from the settings screen, and the temperature notification, toggled from the home drawer.
 * Scheduled alarms are driven by hand through fireTwice. It fires an alarm, runs the IntentService
 * that alarm starts and waits for the notification, then repeats with the same PendingIntent,
 * which proves the repeating alarm posts again. The SHOWN pattern reads the degrees and unit out
 * of the notification's text. assertShown inflates the custom view and checks the place, unit,
 * small icon and icon level the service chose.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weatherstub.StubServer;

/** The daily weather alarm's notification and the half-hourly temperature notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Matches text such as "-3°C (Cloudy)", where group 1 is the signed degrees, group 2 is the
     * unit letter, and the remainder must sit in parentheses after a space.
     */
    private static final Pattern SHOWN = Pattern.compile("(-?\\d+)\u00b0([CF]) \\(.+\\)");
    /**
     * These fields are set per test instance, so they belong to the current test's Robolectric
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void dailyAlarmPostsThePlaceWithItsCurrentTemperatureEachDay() {
        // The saved place gives the alarm's notification its title, which is asserted below to
        // equal the place's text.
        Preferences.putObject(TestServer.place("Paris,FR", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", app);
        Activity_Setting setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        // The temperature toggle makes the unit asserted below F, the notification toggle turns
        // the alarm on, and Done saves the choices and schedules the alarm.
        setting.findViewById(R.id.tgTemperature_setting).performClick();
        setting.findViewById(R.id.tgNotifi_settings).performClick();
        setting.findViewById(R.id.tvDone).performClick();
        fireTwice(AlarmService.class, 1100);

        Notification notification = shadowOf(manager).getNotification(1100);
        assertEquals("Paris,FR", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Matcher shown = SHOWN.matcher(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(shown.matches());
        assertEquals("F", shown.group(2));
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void temperatureNotificationShowsTheChosenUnitAndGoesWhenTurnedOff() {
        // One saved place and KEY_TEMPERATURE set to "false" make the first notification show
        // London in Celsius.
        WeatherListStore.saveWeatherList(app, List.of(TestServer.place("London,GB", 51.5074, -0.1278)));
        Preferences.putString("KEY_REMEMBER", "true", app);
        Preferences.putString("KEY_TEMPERATURE", "false", app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Turning the notification on starts NotificationService, and assertShown then runs that
        // service by hand.
        main.findViewById(R.id.tg_notifi_second).performClick();
        assertShown("C", R.drawable.temp_image_c, 60);
        fireTwice(NotificationService.class, 1122);
        // Switching the unit must start the service again and repost in Fahrenheit, without
        // waiting for the next alarm.
        main.findViewById(R.id.tgTemperature).performClick();
        assertShown("F", R.drawable.temp_image_f, 140);

        // A second click turns the notification off, which must remove it and leave no alarm
        // scheduled.
        main.findViewById(R.id.tg_notifi_second).performClick();
        assertNull(shadowOf(manager).getNotification(1122));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /** Runs the NotificationService the drawer started and checks what its notification shows. */
    private void assertShown(String unit, int icon, int belowZero) {
        // Skips any other services the activity started; if no NotificationService start remains,
        // started becomes null and the test fails on the dereference.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!NotificationService.class.getName().equals(started.getComponent().getClassName()));
        run(NotificationService.class, started);
        TestServer.idleUntil(() -> shadowOf(manager).getNotification(1122) != null);
        Notification notification = shadowOf(manager).getNotification(1122);
        // The notification uses a RemoteViews layout, so it is inflated into a throwaway parent in
        // order to read its TextViews.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("London,GB", ((TextView) shown.findViewById(R.id.tv_address_second)).getText().toString());
        Matcher text = SHOWN.matcher(((TextView) shown.findViewById(R.id.tv_temperature_second)).getText());
        assertTrue(text.matches());
        assertEquals(unit, text.group(2));
        int degrees = Integer.parseInt(text.group(1));
        assertEquals(icon, notification.getSmallIcon().getResId());
        // The level equals the degrees at zero or above and belowZero minus the degrees below
        // zero, so -5 in Celsius gives 60 + 5 = 65, and -5 in Fahrenheit gives 145.
        assertEquals(degrees < 0 ? belowZero - degrees : degrees, notification.iconLevel);
    }

    /** Fires this service's first alarm, then its next repetition: each starts it, and it posts again. */
    private void fireTwice(Class<? extends IntentService> service, int id) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm found in the first round is kept so that the second round fires that same
        // repetition and not some other alarm aimed at the service.
        PendingIntent operation = null;
        for (int time = 0; time < 2; time++) {
            // Cancelling first means the wait at the end proves that this round posted anew, and
            // clearing the started services means the next start comes from this firing.
            manager.cancel(id);
            shadowOf(app).clearStartedServices();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // In the first round the matching alarm is the one whose intent targets the
                // service's class; in the second round it is the remembered operation, compared by
                // identity.
                if (operation == null ? service.getName().equals(shadowOf(alarm.operation).getSavedIntent()
                        .getComponent().getClassName()) : alarm.operation == operation) {
                    operation = alarm.operation;
                    alarms.fireAlarm(alarm);
                    break;
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            // A missing start is compared as null against the class name, so the test fails on the
            // assertion instead of throwing.
            assertEquals(service.getName(), started == null ? null : started.getComponent().getClassName());
            run(service, started);
            TestServer.idleUntil(() -> shadowOf(manager).getNotification(id) != null);
        }
    }

    private static <T extends IntentService> void run(Class<T> service, Intent intent) {
        // Creates the service and delivers the intent to its handler on the test thread, so the
        // work has started before the caller waits.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }
}
