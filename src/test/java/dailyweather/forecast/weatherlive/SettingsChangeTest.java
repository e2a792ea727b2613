/*
 * Opens the daily list from the home page, then flips the drawer's temperature toggle and checks
 * that the already open list redraws its first row's maximum in the new unit.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.data.forecast.HourlyWeather;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import weatherstub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsChangeTest {

    private static String shownMax(ListView list) {
        // Runs pending main looper work first, so a redraw posted by the toggle reaches the row
        // before its text is read; getChildAt(0) needs the list to have laid out at least one row.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.getChildAt(0).findViewById(R.id.tvMaxTemperature)).getText().toString();
    }

    @Test
    public void drawerTemperatureToggleRedrawsTheOpenDailyList() throws Exception {
        StubServer server = TestServer.start();
        try {
            MainActivity main = HomeTest.launchHome();
            HomeTest.tapFirst(HomeTest.shownPage(main), R.id.rv_home_daily, R.id.rl_day);
            ListView list = main.findViewById(R.id.lvDay);
            // Daily rows hold the day's maximum in °F under getDewPoint.
            HourlyWeather day = (HourlyWeather) list.getAdapter().getItem(0);
            // Math.round rounds half up, so a converted 20.5 is shown as 21 and 20.4 as 20.
            assertEquals(String.valueOf(Math.round(WeatherUtils.toCelsius(day.getDewPoint()))), shownMax(list));

            main.findViewById(R.id.tgTemperature).performClick();
            assertEquals(String.valueOf(Math.round(day.getDewPoint())), shownMax(list));
        } finally {
            server.stop();
        }
    }
}
