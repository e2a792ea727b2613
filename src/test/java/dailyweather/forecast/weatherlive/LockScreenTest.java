/*
 * Exercises the lock screen service against the stub server. It covers turning the lock screen on
 * and off from home, the screen-on and phone-call broadcasts, the unlock bar, the settings menu,
 * the camera, share and rate buttons, and the overlay permission request. The lock screen is found
 * by its unlock bar among the views Robolectric's window manager holds. Services and activities
 * the app starts are read back from the shadow application's queues, and each test first opens
 * home and waits for a forecast.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import dailyweather.forecast.weatherlive.network.BaseApplication;
import dailyweather.forecast.weatherlive.service.LockScreen;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.utils.LockScreenManager;
import dailyweather.forecast.weatherlive.weather.UnlockBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import weatherstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default time zone at construction; tearDown restores it because the menu test replaces it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // a new process: the screen-on receiver is not registered yet
        java.lang.reflect.Field instance = LockScreenManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** First run: settings Done, then the home screen with the IP place's forecast. */
    private MainActivity home() {
        MainActivity home = TestServer.openHome();
        TestServer.idleUntil(() -> TestServer.shownText(home, R.id.tv_home_temperature).length() > 0);
        return home;
    }

    private List<View> windows() {
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every view currently added through the window manager, read from its Robolectric shadow.
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    /** The lock screen's window, or null when it is not on screen. */
    private View window() {
        for (View view : windows()) {
            // Only the lock screen's layout contains iv_unlock.
            if (view.findViewById(R.id.iv_unlock) != null) {
                return view;
            }
        }
        return null;
    }

    private String text(int id) {
        // Requires the lock screen to be on screen, since window() returns null otherwise.
        return ((TextView) window().findViewById(id)).getText().toString();
    }

    private boolean started(Class<?> service) {
        // Drains the started-service queue while it searches, so each call consumes what it saw. A
        // second call is true only if a new start happened in between.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private LockScreen showLockScreen() {
        // Creates the service directly, then waits until its window shows a temperature, which
        // means the forecast has been bound.
        LockScreen service = Robolectric.buildService(LockScreen.class).create().get();
        TestServer.idleUntil(() -> text(R.id.tv_temperature_lock).length() > 0);
        return service;
    }

    /** Drags the unlock bar's thumb from its start to the given fraction of its width. */
    private void slide(float fraction) {
        UnlockBar bar = window().findViewById(R.id.iv_unlock);
        // Coordinates are in window space because the events go to the window's root, which routes
        // them to the bar as it would real touches.
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = window();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + bar.getPaddingLeft(), y, 0));
        // Ten moves step evenly toward the target. For a 400 px bar and fraction 0.5, the moves go
        // to 20, 40, and so on up to 200 px past the bar's left edge, and the up event is at 200.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    at[0] + bar.getWidth() * fraction * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP,
                at[0] + bar.getWidth() * fraction, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeButtonSwitchesLockScreenOnWithForecastAndOffAfterAsking() {
        MainActivity home = home();
        ShadowSettings.setCanDrawOverlays(true);
        home.findViewById(R.id.ll_lock_home).performClick();
        // With the overlay permission granted, one click switches the setting, the drawer toggle
        // and the service on together.
        assertTrue(Preferences.getBoolean("KEY_LOCK_SCREEN", app));
        assertTrue(((ToggleButton) home.findViewById(R.id.tg_lock_screen)).isChecked());
        assertTrue(started(LockScreen.class));

        showLockScreen();
        assertEquals("Paris,FR", text(R.id.tv_address_lock));
        // The integers are compared through the double overload with delta 1, so a one-degree
        // rounding difference between the two screens passes. The home text loses its
        // degree-Celsius suffix first.
        assertEquals(Integer.parseInt(TestServer.shownText(home, R.id.tv_home_temperature).replace("°C", "")),
                Integer.parseInt(text(R.id.tv_temperature_lock)), 1);
        assertEquals(TestServer.shownText(home, R.id.tv_home_summary), text(R.id.tv_summary_lock));
        assertNotNull(((ImageView) window().findViewById(R.id.iv_bg_lock_screen)).getDrawable());
        assertEquals(View.VISIBLE, window().findViewById(R.id.indicator_lock).getVisibility());

        home.findViewById(R.id.ll_lock_home).performClick();
        // The second click only asks; the setting stays on until the dialog's positive button is
        // pressed.
        assertTrue(Preferences.getBoolean("KEY_LOCK_SCREEN", app));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Preferences.getBoolean("KEY_LOCK_SCREEN", app));
        assertFalse(((ToggleButton) home.findViewById(R.id.tg_lock_screen)).isChecked());
        assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a touch on the drawer toggle switches it on again; the home icon follows
        View toggle = home.findViewById(R.id.tg_lock_screen);
        // A down and an up at (5, 5) inside the toggle, dispatched as raw touch events rather than
        // through performClick.
        long t = SystemClock.uptimeMillis();
        toggle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preferences.getBoolean("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_lock_home,
                shadowOf(((ImageView) home.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId());
        assertTrue(started(LockScreen.class));
    }

    @Test
    public void screenOnStartsLockScreenAndCallDismissesIt() {
        MainActivity home = home();
        ShadowSettings.setCanDrawOverlays(true);
        home.findViewById(R.id.ll_lock_home).performClick();
        // Drains the start caused by the click, so the check after the broadcast sees only the new
        // start.
        started(LockScreen.class);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(LockScreen.class));

        // A ringing call, announced by the phone-state broadcast, must stop the service.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // the screen comes on during the call: no lock screen
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(started(LockScreen.class));
    }

    @Test
    public void slidingToTheEndUnlocks() {
        home();
        ShadowSettings.setCanDrawOverlays(true);
        // Window count before the lock screen appears, used to show that unlocking removes exactly
        // its window.
        int windows = windows().size();
        LockScreen service = showLockScreen();
        slide(0.5f);
        // Half way is not enough: the window stays and the bar goes back to progress 0.
        assertNotNull(window());
        assertEquals(0, ((UnlockBar) window().findViewById(R.id.iv_unlock)).getProgress());
        slide(1f);
        // A full slide removes the window, and the service stops itself.
        assertNull(window());
        assertEquals(windows, windows().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void menuSwitchesAlarmsAndLockScreenOff() {
        home();
        ShadowSettings.setCanDrawOverlays(true);
        // Set directly so that the menu's lock toggle starts checked.
        Preferences.putBoolean("KEY_LOCK_SCREEN", true, app);
        LockScreen service = showLockScreen();
        window().findViewById(R.id.iv_setting_lock).performClick();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        ToggleButton lock = menu.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lock.isChecked());
        // in the evening (20:00 here), past the three alarm times: each starts tomorrow
        long now = System.currentTimeMillis();
        // now / 60000 % 1440 is the UTC minute of the day, and the zone offset moves it to 20:00,
        // wrapped into -240..720 minutes. At UTC 03:00 (minute 180) the offset 1020 becomes -420,
        // which is UTC-7; at UTC 22:00 the offset is -120.
        int offset = 20 * 60 - (int) (now / 60000 % 1440);
        TimeZone.setDefault(new SimpleTimeZone((offset > 720 ? offset - 1440 : offset) * 60000, "evening"));
        ((ToggleButton) menu.findViewById(R.id.tg_notifi_screen_menu)).performClick();
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // The notification toggle schedules three alarms, all strictly later than now.
        assertEquals(3, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertTrue(alarm.getTriggerAtMs() > now);
        }
        assertEquals("true", Preferences.getString("KEY_NOTIFICATION", app));
        // Turning the lock toggle off saves the setting at once; Done then closes the window and
        // stops the service.
        lock.performClick();
        assertFalse(Preferences.getBoolean("KEY_LOCK_SCREEN", app));
        menu.findViewById(R.id.tvDoneLock).performClick();
        assertNull(window());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cameraShareAndRateCloseTheLockScreenAndOpenTheirTarget() {
        home();
        BaseApplication.disable();
        ShadowSettings.setCanDrawOverlays(true);
        int[] buttons = {R.id.iv_camera_lock, R.id.iv_share_details_lock, R.id.iv_rate_details_lock};
        String[] opens = {null, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW};
        // Each button needs a fresh lock screen, since every click closes it; the expected actions
        // line up with the buttons by index.
        for (int i = 0; i < buttons.length; i++) {
            LockScreen service = showLockScreen();
            window().findViewById(buttons[i]).performClick();
            assertNull(window());
            assertTrue(shadowOf(service).isStoppedBySelf());
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(opens[i], opened.getAction());
            // The camera intent has no action to compare, so its target is checked to be inside
            // this app's package instead.
            if (i == 0) {
                assertEquals(app.getPackageName(), opened.getComponent().getPackageName());
            }
        }
    }

    @Test
    public void withoutOverlayPermissionItAsksAndSwitchesOnOnlyWhenGranted() {
        MainActivity home = home();
        home.findViewById(R.id.ll_lock_home).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The permission screen is started for a result under request code 1102.
        assertEquals(1102, request.requestCode);
        assertFalse(Preferences.getBoolean("KEY_LOCK_SCREEN", app));
        assertFalse(started(LockScreen.class));

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED, yet the switch turns on, so the switch follows the
        // permission itself rather than the result code.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Preferences.getBoolean("KEY_LOCK_SCREEN", app));
        assertTrue(((ToggleButton) home.findViewById(R.id.tg_lock_screen)).isChecked());
        assertTrue(started(LockScreen.class));

        // The permission is revoked again before the service is created by hand.
        ShadowSettings.setCanDrawOverlays(false);
        // the service started without the permission stops at once and opens the permission page
        LockScreen service = Robolectric.buildService(LockScreen.class).create().get();
        assertNull(window());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }
}
