/*
 * Walks the first-run path with Robolectric. The splash screen, after its delay, starts
 * Activity_Setting; Done there starts MainActivity; and the MainActivity built from that intent
 * has its drawer layout and its pager.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchPathReachesHomeWithDrawerAndPager() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper's clock by 2.1 seconds runs the splash screen's delayed start,
        // since a plain idle runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity_Setting.class.getName(), next.getComponent().getClassName());

        // Each screen is built from the intent the previous one started, so any extras that intent
        // carries reach the activity.
        Activity setting = Robolectric.buildActivity(Activity_Setting.class, next).setup().get();
        setting.findViewById(R.id.tvDone).performClick();
        Intent home = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertNotNull((DrawerLayout) main.findViewById(R.id.drawer_layout));
        assertNotNull((ViewPager) main.findViewById(R.id.pager));
    }
}
