/*
 * Drives the navigation drawer items of a MainActivity started with two saved places against the
 * stub server. It checks where Home moves the pager, that Location opens the picker and locks the
 * drawer, and that Share sends a chooser around a text share. It also checks that each store item
 * opens a market page and falls back to the same page on the web when no app takes the market
 * scheme.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import dailyweather.forecast.weatherlive.activities.MyLocationActivity;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import weatherstub.StubServer;

/** The drawer's Home, Location, Share and store items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerExtrasTest {
    /**
     * Store items; the second test clicks each one twice, first with intent checking off and then
     * with only a browser installed.
     */
    private static final int[] STORE_ITEMS = {R.id.llRate, R.id.llMoreApp, R.id.llRemoveAds, R.id.llWeatherLive};
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = TestServer.start();
        Preferences.putString("KEY_REMEMBER", "true", app);
        // Two places give the pager wrap-around copies, so the first real page is item 1, not item
        // 0.
        WeatherListStore.saveWeatherList(app, List.of(TestServer.place("Paris,FR", 48.8566, 2.3522), TestServer.place("London,GB", 51.5074, -0.1278)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void homeShowsTheFirstPlaceAndLocationOpensThePickerWithTheDrawerLocked() {
        ViewPager pager = main.findViewById(R.id.pager);
        // Item 2 is London's page; Home must go back to item 1, which is Paris.
        pager.setCurrentItem(2);
        item(R.id.llHome).performClick();
        assertEquals(1, pager.getCurrentItem());

        item(R.id.llLocation).performClick();
        assertEquals(MyLocationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
    }

    @Test
    public void shareAndStoreItemsStartTheirIntents() {
        item(R.id.llShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=dailyweather.forecast.weatherlive",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Each market URI is rewritten to the web store prefix used on the line below and kept in
        // click order, so it can be compared with the fallback intents later.
        List<String> storePages = new ArrayList<>();
        for (int id : STORE_ITEMS) {
            item(id).performClick();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals("market", store.getData().getScheme());
            storePages.add(store.getDataString().replace("market://", "https://play.google.com/store/apps/"));
        }
        // No store app: only a browser takes the pages.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that nothing resolves. The market intents therefore fail, and the only handler left is
        // this browser filter for VIEW with the https scheme.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Each click must now start the web page recorded for the same item in the first loop.
        for (int i = 0; i < STORE_ITEMS.length; i++) {
            item(STORE_ITEMS[i]).performClick();
            assertEquals(storePages.get(i), shadowOf(main).getNextStartedActivity().getDataString());
        }
    }

    /** An item of the drawer (the toolbar has its own llLocation). */
    private View item(int id) {
        return main.findViewById(R.id.navigation_drawer).findViewById(id);
    }
}
