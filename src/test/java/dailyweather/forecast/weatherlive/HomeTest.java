/*
 * Runs MainActivity's home screen against the stub server. It covers each page's forecast, the
 * circular pager, the day and hour detail lists that replace the pager, the toolbar's navigation
 * button and the offline dialog. The helpers open home through the settings screen, read the view
 * of the pager page on screen, and drive swipes and taps. The main looper is idled or stepped
 * throughout, since Robolectric runs posted work only when the test advances it.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.data.Weather;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.data.location.Coordinates;
import dailyweather.forecast.weatherlive.data.location.LocationWrapper;
import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.lockscreen.WeatherPagerAdapter;
import dailyweather.forecast.weatherlive.storage.ObjectStore;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import weatherstub.StubServer;

/**
 * The home screen with the stand-in server: the current place (from the IP lookup, "Paris,FR")
 * and a saved "London", one page each, then the advertisement page. Phone-sized screen, so the
 * page's day list gets rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        // ObjectStore is a singleton that outlives each test, so both cached forecasts are cleared
        // and every test loads from the stub server again.
        ObjectStore.getInstance().put("Paris,FR", null);
        ObjectStore.getInstance().put("London", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves London, goes through the settings screen's Done and waits for Paris's forecast. */
    static MainActivity launchHome() {
        WeatherListStore.addWeather(RuntimeEnvironment.getApplication(), TestServer.place("London", 51.5074, -0.1278));
        MainActivity main = TestServer.openHome();
        // A matching name and a non-empty temperature together show that Paris's forecast has
        // arrived and been bound.
        TestServer.idleUntil(() -> TestServer.shownText(main, R.id.tv_home_name).equals("Paris,FR")
                && TestServer.shownText(main, R.id.tv_home_temperature).length() > 0);
        return main;
    }

    static View shownPage(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        // The fragment the adapter returns for the current item; its view is the page on screen.
        return ((WeatherPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    static void tapFirst(View page, int listId, int rowId) {
        RecyclerView list = page.findViewById(listId);
        // Clicks a row inside the first visible child of the list; idling then runs whatever the
        // click posted, such as opening a detail list.
        list.getChildAt(0).findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Robolectric draws nothing, so scrolls (pager, drawer) settle only on frames drawn here. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void swipe(MainActivity main, int direction) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.beginFakeDrag();
        // The drag covers 60% of the width, so, as the tests show, the pager settles on the
        // neighbouring page: -1 moves to the next page and 1 to the previous. The frames then let
        // the settle finish, so the page listener sees the idle state.
        pager.fakeDragBy(direction * pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        frames(main);
    }

    private static void tapToolbarButton(MainActivity main) {
        // Clicks every image button among the toolbar's touchables, which here is the navigation
        // button. It closes a detail list when one is shown and otherwise opens or closes the
        // drawer.
        for (View view : main.findViewById(R.id.toolbar).getTouchables()) {
            if (view instanceof ImageButton) {
                view.performClick();
            }
        }
        frames(main);
    }

    static void pressBack(Activity activity) {
        // Only the key-down event is sent; the back handling these tests check reacts to it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void homePageShowsItsPlaceForecastInTheChosenUnit() {
        MainActivity main = launchHome();
        WeatherResponse response = ObjectStore.getInstance().<Weather>get("Paris,FR").getData();
        // Page 1 is the first real page, the IP place Paris,FR, so its name is the title.
        assertEquals("Paris,FR", title(main));
        assertEquals(Math.round(WeatherUtils.toCelsius(response.getCurrent().getWindSpeed())) + "\u00B0C",
                TestServer.shownText(main, R.id.tv_home_temperature));
        assertEquals(response.getCurrent().getDescription(), TestServer.shownText(main, R.id.tv_home_summary));
        View page = shownPage(main);
        assertEquals(response.getDaily().getDays().size(),
                ((RecyclerView) page.findViewById(R.id.rv_home_hourly)).getAdapter().getItemCount());
        assertEquals(response.getHourly().getHours().size(),
                ((RecyclerView) page.findViewById(R.id.rv_home_daily)).getAdapter().getItemCount());
    }

    @Test
    public void swipingPastTheLastPageWrapsToTheFirst() {
        MainActivity main = launchHome();
        // Three pages (Paris, London, advertisement) plus a copy at each end give items 0 to 4.
        // Next from 1 reaches 2 and then 3; next from 3 lands on copy 4 and jumps to 1; previous
        // from 1 lands on copy 0 and jumps to 3.
        swipe(main, -1);
        TestServer.idleUntil(() -> TestServer.shownText(main, R.id.tv_home_name).equals("London")
                && TestServer.shownText(main, R.id.tv_home_temperature).length() > 0);
        assertEquals("London", title(main));
        swipe(main, -1);
        assertEquals(main.getString(R.string.txt_advertisement), title(main));
        swipe(main, -1);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Paris,FR", title(main));
        assertEquals("Paris,FR", TestServer.shownText(main, R.id.tv_home_name));
        swipe(main, 1);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(main.getString(R.string.txt_advertisement), title(main));
    }

    /** One place, so no wrap-around copies: its page is refreshed when the pager settles. */
    @Test
    public void theOnlyPageIsRefreshedWhenThePagerSettles() {
        // A single place means count 1, so WeatherPageChangeListener leaves positions unchanged
        // and the swipe cannot move the pager.
        CityLocation london = new CityLocation("London", true);
        london.setLocation(new LocationWrapper(new Coordinates(51.5074, -0.1278)));
        WeatherListStore.saveWeatherList(RuntimeEnvironment.getApplication(), Collections.singletonList(london));
        Preferences.putString("KEY_REMEMBER", "true", RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.idleUntil(() -> TestServer.shownText(main, R.id.tv_home_temperature).length() > 0);
        // Stamping London's cached entry with time 1 and then waiting for a larger time shows that
        // the settle-time refresh fetched and stored a new forecast.
        ObjectStore.getInstance().<Weather>get("London").setTime(1);
        swipe(main, -1);
        TestServer.idleUntil(() -> ObjectStore.getInstance().<Weather>get("London").getTime() > 1);
    }

    @Test
    public void detailListsOpenFromThePageAndBackReturnsHome() {
        MainActivity main = launchHome();
        WeatherResponse response = ObjectStore.getInstance().<Weather>get("Paris,FR").getData();
        // Tapping the first daily row opens the day list over the home pager.
        tapFirst(shownPage(main), R.id.rv_home_daily, R.id.rl_day);
        ListView days = main.findViewById(R.id.lvDay);
        assertEquals(response.getHourly().getHours().size(), days.getAdapter().getCount());
        // scrolled down, the recycled rows show the ad strip on every fifth row after the first
        days.scrollListBy(days.getHeight());
        frames(main);
        for (int i = 0; i < days.getChildCount(); i++) {
            int position = days.getFirstVisiblePosition() + i;
            // The strip must show exactly on rows 5, 10, 15 and so on. Row 0 and rows such as 3 or
            // 7 must hide it, which also checks that a recycled row drops a strip it showed
            // before.
            assertEquals("row " + position, position > 0 && position % 5 == 0,
                    days.getChildAt(i).findViewById(R.id.ad).getVisibility() == View.VISIBLE);
        }
        assertEquals(main.getString(R.string.title_daily_weather), title(main));
        // While a detail list is shown, the pager and the page indicator are hidden and the title
        // changes.
        assertFalse(main.findViewById(R.id.pager).isShown());
        assertFalse(main.findViewById(R.id.indicatorHome).isShown());

        // Back closes the detail list instead of finishing the activity, and restores the pager,
        // the place title and the menu icon.
        pressBack(main);
        frames(main);
        assertFalse(main.isFinishing());
        assertNull(main.findViewById(R.id.lvDay));
        assertTrue(main.findViewById(R.id.pager).isShown());
        assertTrue(main.findViewById(R.id.indicatorHome).isShown());
        assertEquals("Paris,FR", title(main));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(R.drawable.ic_menu, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());

        // The hourly row opens the hour list; the toolbar's navigation button then closes it, as
        // back does.
        tapFirst(shownPage(main), R.id.rv_home_hourly, R.id.ll_hour);
        ListView hours = main.findViewById(R.id.lvHour);
        assertEquals(response.getDaily().getDays().size(), hours.getAdapter().getCount());
        tapToolbarButton(main);
        assertNull(main.findViewById(R.id.lvHour));
        assertTrue(main.findViewById(R.id.pager).isShown());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // With no detail list shown, the same button opens the drawer and then shuts it.
        tapToolbarButton(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        tapToolbarButton(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void offlineTheNetworkDialogOpensWifiSettingsAndExitIsRefused() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, opening home shows the network-settings dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WeatherListStore.saveWeatherList(app, new ArrayList<>());
        MainActivity main = TestServer.openHome();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.msg_network_setttings), shadowOf(dialog).getMessage().toString());
        // Earlier starts are drained so that the next started activity is the one the positive
        // button launches.
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Two backs in a row show the txt_detele_back toast and leave the activity open.
        pressBack(main);
        pressBack(main);
        assertEquals(main.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
