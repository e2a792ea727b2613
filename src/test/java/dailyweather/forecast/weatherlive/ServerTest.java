/*
 * Checks the whole forecast path against the StubServer. fetch asks WeatherUpdater for a forecast
 * at given coordinates and idles the main looper until its ResponseListener has an answer. It then
 * parses that answer with WeatherUtils.parseWeather. Comparing two places shows that the parsed
 * answer depends on the coordinates sent.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.ResponseListener;
import dailyweather.forecast.weatherlive.network.WeatherUpdater;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weatherstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /** Answers by coordinates: WeatherUpdater → UrlBuilder → NetworkRequester → stand-in → WeatherUtils. */
    @Test
    public void forecastFollowsTheCoordinates() throws Exception {
        StubServer server = TestServer.start();
        try {
            // The assertions expect getLang and getUnits to return the requested latitude and
            // longitude as text, and getTitle to return the place's time zone name.
            WeatherResponse paris = fetch(48.8566, 2.3522);
            WeatherResponse tokyo = fetch(35.6762, 139.6503);
            assertEquals("48.8566", paris.getLang());
            assertEquals("2.3522", paris.getUnits());
            assertEquals("Europe/Paris", paris.getTitle());
            assertEquals("139.6503", tokyo.getUnits());
            assertEquals("Asia/Tokyo", tokyo.getTitle());
            assertNotEquals(paris.getCurrent().getWindSpeed(), tokyo.getCurrent().getWindSpeed(), 0.001);
            assertNotEquals(paris.getHourly().getHours().get(0).getTimestamp(),
                    tokyo.getHourly().getHours().get(0).getTimestamp());
        } finally {
            server.stop();
        }
    }

    private static WeatherResponse fetch(double lat, double lng) {
        // A one-slot array, because the anonymous listener can only write to an effectively final
        // local; null means no answer yet.
        final String[] answer = new String[1];
        new WeatherUpdater(new ResponseListener() {
            @Override
            public void onRequestError(RequestType type, int code, String message) {
                // An error also fills the slot, so the wait ends early and the code text reaches
                // the assertNotNull message instead of a timeout.
                answer[0] = "error " + code;
            }

            @Override
            public void onRequestSuccess(RequestType type, String result) {
                answer[0] = result;
            }
        }).requestWeatherIfStale(lat, lng, 0L);
        TestServer.idleUntil(() -> answer[0] != null);
        WeatherResponse response = WeatherUtils.parseWeather(answer[0]);
        assertNotNull(answer[0], response);
        return response;
    }
}
