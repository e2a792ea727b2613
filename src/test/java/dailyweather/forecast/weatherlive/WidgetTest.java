/*
 * Tests the home-screen widget end to end. WidgetsProvider receives update intents,
 * WidgetService's factory builds one page per place, and the HomeScreen shadow carries full and
 * partial updates onto the view Robolectric holds for the widget. placeWidget must come before
 * twoPlaces, and each test then polls the factory page at WeatherConstants.currentIndex until the
 * wanted place and a temperature appear. setUp resets the static WeatherConstants fields, which
 * hold the current page index and the last forecast the assertions compare against.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.activities.MyLocationActivity;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;
import dailyweather.forecast.weatherlive.widgets.WidgetService;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import weatherstub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {
    private static final String PARIS = "Paris,FR";
    /**
     * The widget's address text is compared with these names exactly, so they must match how each
     * place is saved.
     */
    private static final String LONDON = "London, England, United Kingdom";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Because of the Config shadows setting, this shadow is a HomeScreen, and it holds the widget
     * views the tests click on.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private StubServer server;
    private RemoteViewsService.RemoteViewsFactory factory;
    /**
     * The only widget id, bound to WidgetsProvider in placeWidget and sent with every update and
     * to the factory.
     */
    private final int id = 7;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // a new process: nothing shown yet
        WeatherConstants.weatherResponse = null;
        WeatherConstants.currentIndex = 0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The current location (Paris) and one saved place (London). */
    private void twoPlaces() {
        Preferences.putObject(TestServer.place(PARIS, 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", app);
        // With the current location on, Paris is page 0 and London page 1, which is the page order
        // the tests expect.
        Preferences.putBoolean("KEY_CURRENT_LOCATION", true, app);
        WeatherListStore.saveWeatherList(app, Arrays.asList(TestServer.place(LONDON, 51.5074, -0.1278)));
    }

    /**
     * Places a widget before any place is saved. Robolectric creates the flipper's service when it
     * first lays the flipper out, and runs the main looper there, inside onReceive: a forecast
     * requested by that update would be answered before onReceive has saved its context.
     */
    private View placeWidget() {
        widgets.bindAppWidgetId(id, new ComponentName(app, WidgetsProvider.class));
        update();
        factory = Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(
                new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        // Callers keep this view until a simulated rotation, after which they must fetch the
        // rebuilt one.
        return widgets.getViewFor(id);
    }

    /** The home screen's APPWIDGET_UPDATE, to a new provider as on Android (Robolectric keeps one). */
    private void update() {
        // A new provider instance for each update, so nothing held in an earlier instance's fields
        // carries over.
        new WidgetsProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    }

    private String shown(int view) {
        // Asks the factory for the current page on every call, so polling sees each newer answer.
        return text(factory.getViewAt(WeatherConstants.currentIndex), view);
    }

    private String text(RemoteViews page, int view) {
        // Inflates the RemoteViews into a fresh view under a throwaway FrameLayout, applying all
        // the actions the page holds so far.
        return ((TextView) page.apply(app, new FrameLayout(app)).findViewById(view)).getText().toString();
    }

    /**
     * Robolectric's home screen takes full updates by widget id only. Here a full update by
     * provider goes to its widgets' ids, and a partial one onto each widget's view (the views it
     * holds, and rebuilds from, stay those of the last full update).
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // A full update by provider goes to every id bound to it, which in these tests is the
            // one widget.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int widget : ids) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(widget));
            }
        }
    }

    private void awaitPlace(String name) {
        // The address must name the place, and the temperature must be neither empty nor --,
        // because the address can show before the forecast has arrived.
        TestServer.idleUntil(() -> name.equals(shown(R.id.tv_address_widgets_2))
                && !"--".equals(shown(R.id.tv_temperature)) && shown(R.id.tv_temperature).length() > 0);
    }

    @Test
    public void updateLaysOutTheWidgetWithTheFirstPlace() {
        View widget = placeWidget();
        // Places are saved after the widget exists, then a second update lays the widget out with
        // them.
        twoPlaces();
        update();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rl_widgets).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.rl_no_location_widget).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_right).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_left).getVisibility());
        awaitPlace(PARIS);
        // The summary is compared with the forecast the app last stored in WeatherConstants.
        assertEquals(WeatherConstants.weatherResponse.getCurrent().getDescription(), shown(R.id.tv_summary_widget));
    }

    @Test
    public void withoutPlacesTheWidgetShowsDateAndClock() {
        View widget = placeWidget();
        // A refresh with no place saved falls back to the no-location layout.
        widget.findViewById(R.id.iv_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, widget.findViewById(R.id.rl_widgets).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rl_no_location_widget).getVisibility());
        // SimpleDateFormat uses the default locale and time zone, which the widget's date is
        // expected to match.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()),
                ((TextView) widget.findViewById(R.id.tv_day_widgets_no_location)).getText().toString());
        // The pattern accepts one- or two-digit hours, so both 9:05 and 21:05 match.
        assertTrue(((TextView) widget.findViewById(R.id.tv_date_time_widgets_no_location)).getText().toString()
                .matches("\\d{1,2}:\\d\\d"));
    }

    @Test
    public void nextPreviousRefreshAndUpdate() {
        View widget = placeWidget();
        twoPlaces();
        update();
        awaitPlace(PARIS);
        widget.findViewById(R.id.iv_right).performClick();
        awaitPlace(LONDON);
        // the home screen rebuilds the widget from the views it holds (a rotation): the buttons work
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        // The rotation builds a new view, so the clicks below must go to the one now held for the
        // id.
        widget = widgets.getViewFor(id);
        // From London, next wraps around to Paris, and previous from Paris wraps back to London,
        // since there are only two pages.
        widget.findViewById(R.id.iv_right).performClick();
        awaitPlace(PARIS);
        widget.findViewById(R.id.iv_left).performClick();
        awaitPlace(LONDON);

        // offline, refresh clears the conditions; online again, it shows the fetched ones
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Keeps the current NetworkInfo so it can be restored after the offline refresh.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        widget.findViewById(R.id.iv_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("--", shown(R.id.tv_temperature));
        assertEquals(LONDON, shown(R.id.tv_address_widgets_2));
        shadowOf(network).setActiveNetworkInfo(online);
        widget.findViewById(R.id.iv_refresh).performClick();
        awaitPlace(LONDON);
        // The widget defaults to Celsius, so the stored temperature goes through toCelsius and
        // Math.round; a converted 15.5 shows as 16.
        assertEquals("" + Math.round(WeatherUtils.toCelsius(WeatherConstants.weatherResponse.getCurrent().getTemperature())),
                shown(R.id.tv_temperature));

        // the current location is switched off: the update shows the saved place first
        widget.findViewById(R.id.iv_left).performClick();
        awaitPlace(PARIS);
        // Clicking the current-location toggle switches it off, and the widget follows with no
        // update call from the test; London becomes page 0.
        Robolectric.buildActivity(MyLocationActivity.class).setup().get()
                .findViewById(R.id.tg_current_location).performClick();
        awaitPlace(LONDON);
        assertEquals(0, WeatherConstants.currentIndex);
    }

    @Test
    public void pageFollowsTheSettingsAndATapOpensItsPlace() {
        View widget = placeWidget();
        twoPlaces();
        update();
        awaitPlace(PARIS);
        widget.findViewById(R.id.iv_right).performClick();
        awaitPlace(LONDON);
        // Page 1 is London's page; its unit text starts in Celsius.
        RemoteViews page = factory.getViewAt(1);
        assertEquals("O C", text(page, R.id.tv_type_temperature_widget));

        // °F and the 12-hour clock on the settings screen reach the page through the registries
        Activity_Setting setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        setting.findViewById(R.id.tgTemperature_setting).performClick();
        setting.findViewById(R.id.tg_format_time_setting).performClick();
        setting.findViewById(R.id.tvDone).performClick();
        // The page object fetched before Done now shows the new unit, without the factory being
        // asked again.
        assertEquals("O F", text(page, R.id.tv_type_temperature_widget));
        // In °F the stored temperature is only rounded, without conversion.
        assertEquals("" + Math.round(WeatherConstants.weatherResponse.getCurrent().getTemperature()),
                text(page, R.id.tv_temperature));
        assertEquals(View.VISIBLE, page.apply(app, new FrameLayout(app)).findViewById(R.id.tv_type_time_widget).getVisibility());

        // a tap on the page (made as RemoteViewsService hands it to the home screen, a collection
        // item, in place of the one Robolectric made without that mark) opens the settings screen
        // with the place, which forwards to its page
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget = widgets.getViewFor(id);
        // getCurrentView is the page the flipper shows, which the tap below must land on.
        FrameLayout shownPage = (FrameLayout) ((AdapterViewFlipper) widget.findViewById(R.id.adapter_view_flipper)).getCurrentView();
        page = factory.getViewAt(1);
        page.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        shownPage.removeAllViews();
        shownPage.addView(page.apply(app, shownPage));
        // Empties the queue of started intents, so the next read returns only the one the tap
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        shownPage.findViewById(R.id.ll_widgets).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Setting.class.getName(), tap.getComponent().getClassName());
        assertEquals(LONDON, tap.getStringExtra("KEY_LOCATION_WIDGET"));
        // The settings screen takes the place from the extra and forwards at once to MainActivity,
        // whose home name must then show London.
        setting = Robolectric.buildActivity(Activity_Setting.class, tap).setup().get();
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(setting).getNextStartedActivity()).setup().get();
        TestServer.idleUntil(() -> LONDON.equals(TestServer.shownText(home, R.id.tv_home_name)));
    }
}
