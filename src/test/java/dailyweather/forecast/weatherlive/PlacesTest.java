/*
 * Robolectric tests of how the app finds and keeps places. They cover the current location from an
 * IP lookup or from a device fix, searching for and adding a place, and editing the saved list.
 * Each test runs against a local HTTP server, and some redirect AdConfig's ipLookupUrl or proxyUrl
 * to a failing path or to a server whose body is not JSON. Because Robolectric only records
 * started activities and services, the helpers chain screens by hand: type fills in the search
 * screen, locate feeds LocationService a fix and runs the address lookup that fix starts, and row
 * finds a saved place in the RecyclerView.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dailyweather.forecast.weatherlive.activities.Activity_SearchLocation;
import dailyweather.forecast.weatherlive.activities.AdConfig;
import dailyweather.forecast.weatherlive.activities.MyLocationActivity;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.service.FetchAddressIntentService;
import dailyweather.forecast.weatherlive.service.LocationService;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.utils.AddressStorage;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import weatherstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    /**
     * The text the Paris search result shows both in the search list and in the saved-places list.
     */
    private static final String PARIS = "Paris, \u00CEle-de-France, France";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the place stored under KEY_OBJECT_ADDRESS, which is null when none is stored, as the
     * fallback tests assert.
     */
    private static CityLocation saved(Context context) {
        return (CityLocation) Preferences.getObject("KEY_OBJECT_ADDRESS", CityLocation.class, context);
    }

    /** No key: the proxy issues one, the IP lookup answers, the place goes first in the pager. */
    @Test
    public void currentLocationByIp() {
        MainActivity main = TestServer.openHome();
        TestServer.idleUntil(() -> TestServer.shownText(main, R.id.tv_home_name).equals("Paris,FR"));
        // The key starts empty, so a non-empty key here shows that the proxy issued one.
        assertFalse(Preferences.getApiKey(app).isEmpty());
        assertEquals("Paris,FR", saved(app).getText());
        // A place found by IP also turns the current-location setting on.
        assertTrue(Preferences.getBoolean("KEY_CURRENT_LOCATION", app));
    }

    /**
     * A key the lookup refuses, an answer that is not a place, a key fetch that fails: each ends in
     * onRequestError, and the pager is rebuilt from the saved places; a failed fetch stores no key.
     */
    @Test
    public void failedIpLookupsFallBackToSavedPlaces() throws Exception {
        // London is the saved place that every failing path must fall back to.
        WeatherListStore.addWeather(app, new CityLocation("London", false));
        // First case: a key is already present, so the lookup is tried with it and refused.
        Preferences.setApiKey(app, "stale");
        homeFromSavedPlaces();
        // Second case: the IP lookup is pointed at a server whose body is not JSON.
        HttpServer notJson = TestServer.notJson();
        AdConfig.ipLookupUrl = "http://127.0.0.1:" + notJson.getAddress().getPort() + "/me";
        homeFromSavedPlaces();
        notJson.stop(0);
        // Third case: there is no key and the proxy path fails, so no key is fetched and the
        // stored key stays empty.
        Preferences.setApiKey(app, "");
        AdConfig.proxyUrl = server.baseUrl() + "/gone";
        homeFromSavedPlaces();
        assertEquals("", Preferences.getApiKey(app));
    }

    private void homeFromSavedPlaces() {
        MainActivity main = TestServer.openHome();
        // The progress dialog closing marks the end of the lookup; after that, no current place is
        // stored and the home page shows London from the saved list.
        TestServer.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(saved(app));
        assertEquals("London", TestServer.shownText(main, R.id.tv_home_name));
    }

    /** A fix from the fused provider: the geocoder names it, the broadcast puts it on the home page. */
    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void currentLocationByDevice() {
        // The IP lookup puts Paris on the home page first, and only after that does the device fix
        // replace it.
        MainActivity main = TestServer.openHome();
        TestServer.idleUntil(() -> TestServer.shownText(main, R.id.tv_home_name).equals("Paris,FR"));
        // one line, as today's geocoders give the whole address
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Chiyoda City, Tokyo, Japan");
        AnsweringGeocoder.answer = Collections.singletonList(address);
        // The fix's latitude has five decimals, yet the cache lookup below uses four, so 35.68951
        // is found under "35.6895" with the fixed longitude "139.6917".
        locate(35.68951);
        TestServer.idleUntil(() -> TestServer.shownText(main, R.id.tv_home_name).equals("Chiyoda City, Tokyo, Japan"));
        assertEquals("Chiyoda City, Tokyo, Japan", AddressStorage.findAddress(app, "35.6895", "139.6917").name);
    }

    /**
     * The geocoder finds nothing: the proxy names the place; next time the cache does, offline; a
     * proxy answer that cannot be read leaves the placeholder name.
     */
    @Test
    public void emptyGeocoderAnswerFallsBackToProxyThenCache() throws Exception {
        // Without the AnsweringGeocoder shadow the geocoder returns no address, so the proxy's
        // answer names the place.
        locate(35.68951);
        TestServer.idleUntil(() -> saved(app) != null);
        assertEquals("Tokyo, Japan", saved(app).getText());
        // Clearing the stored place lets the next wait detect a new store.
        Preferences.putObject(null, "KEY_OBJECT_ADDRESS", app);
        // With the proxy now failing, 35.68954 still matches the cache because it differs from
        // 35.68951 only past the fourth decimal, so both give "35.6895".
        AdConfig.proxyUrl = server.baseUrl() + "/gone";
        locate(35.68954);
        TestServer.idleUntil(() -> saved(app) != null);
        assertEquals("Tokyo, Japan", saved(app).getText());
        Preferences.putObject(null, "KEY_OBJECT_ADDRESS", app);
        HttpServer notJson = TestServer.notJson();
        AdConfig.proxyUrl = "http://127.0.0.1:" + notJson.getAddress().getPort() + "/public/api.php";
        // Latitude 10.0 has no cached name and the proxy answers with non-JSON, so the stored
        // place keeps the txt_advertisement placeholder text.
        locate(10.0);
        TestServer.idleUntil(() -> saved(app) != null);
        assertEquals(app.getString(R.string.txt_advertisement), saved(app).getText());
        notJson.stop(0);
    }

    /** From the saved places' add button: typing asks the geocoder, a tap saves the place and closes. */
    @Test
    public void searchAndAdd() {
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        places.findViewById(R.id.ll_add_location).performClick();
        // The search screen is built from the recorded intent so that its result can be handed
        // back through receiveResult.
        Intent open = shadowOf(places).getNextStartedActivityForResult().intent;
        Activity search = type(open, "par");
        // The activity's findViewById returns the first match, which is the single result row, and
        // its click saves the place and finishes the search.
        search.findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
        CityLocation added = WeatherListStore.loadWeatherList(app).get(0);
        // The saved place carries the coordinates from the server's search answer.
        assertEquals(48.8566, added.getLocation().getCoordinates().getLatitude(), 1e-9);
        // Hands the search's result back to the places screen, which must then list Paris.
        shadowOf(places).receiveResult(open, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        RecyclerView list = places.findViewById(R.id.rv_my_location);
        TestServer.idleUntil(() -> list.getChildCount() == 1);
        assertEquals(PARIS, ((TextView) list.getChildAt(0).findViewById(R.id.tvInfoLocation)).getText().toString());
    }

    /** A place saved already is not added again; clear empties, then closes; offline, a toast. */
    @Test
    public void searchRefusesDuplicateClearsAndWarnsOffline() {
        // The place is saved in upper case, so refusing the lowercase search result means the
        // duplicate check ignores case.
        WeatherListStore.addWeather(app, new CityLocation(PARIS.toUpperCase(), false));
        Activity search = type(new Intent(app, Activity_SearchLocation.class), "paris");
        search.findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
        assertEquals(1, WeatherListStore.loadWeatherList(app).size());

        search = Robolectric.buildActivity(Activity_SearchLocation.class).setup().get();
        // Removing the active network before typing makes the search show the network toast
        // instead of querying.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        EditText field = search.findViewById(R.id.et_search_location);
        field.setText("par");
        assertEquals(app.getString(R.string.network), ShadowToast.getTextOfLatestToast());
        // The first close clears a non-empty field and stays open; the second close, on an empty
        // field, finishes the screen.
        search.findViewById(R.id.iv_close).performClick();
        assertEquals("", field.getText().toString());
        assertFalse(search.isFinishing());
        search.findViewById(R.id.iv_close).performClick();
        assertTrue(search.isFinishing());
    }

    /**
     * Opens the search screen, types the text, waits until exactly one result row is showing
     * PARIS, and returns the activity, since every caller expects that single result.
     */
    private static Activity type(Intent open, String text) {
        Activity search = Robolectric.buildActivity(Activity_SearchLocation.class, open).setup().get();
        ((EditText) search.findViewById(R.id.et_search_location)).setText(text);
        ListView list = search.findViewById(R.id.lv_search_location);
        TestServer.idleUntil(() -> list.getChildCount() == 1);
        assertEquals(PARIS, ((TextView) list.getChildAt(0).findViewById(R.id.tv_info_location_search)).getText().toString());
        return search;
    }

    /** Edit toggles the delete icons; delete asks, then removes; the switch saves; a tap opens the page. */
    @Test
    public void manageSavedPlaces() {
        // London is saved first, so after it is deleted Paris must move to index 0.
        WeatherListStore.saveWeatherList(app, Arrays.asList(
                new CityLocation("London", false), new CityLocation("Paris", false), new CityLocation("Berlin", false)));
        MainActivity main = TestServer.openHome();
        TestServer.idleUntil(() -> TestServer.shownText(main, R.id.tv_home_name).equals("Paris,FR"));
        // The toolbar title opens the places screen for a result.
        main.findViewById(R.id.llTitleToolbar).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, open).setup().get();
        RecyclerView list = places.findViewById(R.id.rv_my_location);
        // Three clicks on edit show, hide, then show the delete icons again, and each wait looks
        // the row up afresh because the RecyclerView may rebind its rows.
        for (int visible : new int[] {View.VISIBLE, View.GONE, View.VISIBLE}) {
            places.findViewById(R.id.iv_edit_location).performClick();
            TestServer.idleUntil(() -> row(list, "London") != null
                    && row(list, "London").findViewById(R.id.ivDelete).getVisibility() == visible);
        }
        // Cleared so that the update broadcast asserted below can only come from this delete.
        shadowOf(app).clearBroadcastIntents();
        row(list, "London").findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the confirm click posted, before the store is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paris", WeatherListStore.loadWeatherList(app).get(0).getText());
        assertEquals(2, WeatherListStore.loadWeatherList(app).size());
        assertEquals("example.widgetsexample.intent.action.ACTION_UPDATE",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The IP lookup left the setting on, and the switch writes false to it at once.
        places.findViewById(R.id.tg_current_location).performClick();
        assertFalse(Preferences.getBoolean("KEY_CURRENT_LOCATION", app));
        TestServer.idleUntil(() -> row(list, "Berlin") != null);
        // Tapping Berlin finishes the screen with its result, and passing that result to
        // MainActivity switches the home page to Berlin.
        row(list, "Berlin").findViewById(R.id.ll_my_location).performClick();
        assertTrue(places.isFinishing());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        TestServer.idleUntil(() -> TestServer.shownText(main, R.id.tv_home_name).equals("Berlin"));
    }

    /** With nothing saved and the current location off, Back is refused with a toast. */
    @Test
    public void leavingWithoutAnyPlaceIsRefused() {
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        places.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(places.isFinishing());
        assertEquals(app.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
        // Turning the current location on is enough for Back to finish the screen even though no
        // place is saved.
        places.findViewById(R.id.tg_current_location).performClick();
        places.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(places.isFinishing());
    }

    /**
     * Returns the first attached row whose text equals this text, or null while no such row is
     * bound, which is why callers wait on it.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvInfoLocation)).getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    /** Hands the service a fix as the fused provider would, then runs the address lookup it starts. */
    private void locate(double lat) {
        // Creates and starts the service the way the system would, before the fix is handed to it.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        Location location = new Location("fused");
        location.setLatitude(lat);
        // The longitude stays fixed, so only the latitude decides the address cache key.
        location.setLongitude(139.6917);
        // Cleared so that the next started service is the address lookup this fix triggers.
        shadowOf(app).clearStartedServices();
        service.onLocationChanged(location);
        // Robolectric only records the start, so the address lookup service is built and started
        // here from that recorded intent.
        Robolectric.buildService(FetchAddressIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }
    }
}
