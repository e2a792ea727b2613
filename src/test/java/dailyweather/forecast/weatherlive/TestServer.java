/*
 * Shared helpers for the Robolectric tests. They start a StubServer on a free port and point the
 * app's static AdConfig URLs at it, and can start a second server that answers with non-JSON. They
 * also find the text shown in the visible pager page, open home through the settings screen, build
 * a CityLocation and poll until a condition holds. Because AdConfig holds the URLs statically,
 * start must run before any activity or service that fetches, and each caller stops the returned
 * server itself.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.activities.AdConfig;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.data.location.Coordinates;
import dailyweather.forecast.weatherlive.data.location.LocationWrapper;

import org.robolectric.Robolectric;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import weatherstub.StubServer;

/**
 * Test helper: starts the stand-in server on 127.0.0.1 and points the app's server settings at
 * it; runs the main looper (and its clock, for layout frames) until Volley's answer is shown.
 */
public final class TestServer {
    private TestServer() {
    }

    public static StubServer start() throws IOException {
        // Port 0 lets the system choose a free port, so baseUrl can only be read after start.
        StubServer server = new StubServer(0).start();
        AdConfig.proxyUrl = server.baseUrl() + "/public/api.php";
        AdConfig.ipLookupUrl = server.baseUrl() + "/me";
        AdConfig.newsUrl = server.baseUrl() + "/v1/articles";
        return server;
    }

    /** A second server on 127.0.0.1 that answers every request with 200 and a text that is not JSON. */
    public static HttpServer notJson() throws IOException {
        // Binds to loopback on a free port, with backlog 0 meaning the system default; the caller
        // must stop it.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // Base64 of "not json", so it also passes the app's decoding of proxy answers.
            byte[] body = "bm90IGpzb24=".getBytes(StandardCharsets.US_ASCII);
            // The length sent is the exact body size, so the client reads the whole body and sees
            // the response end at close.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        return other;
    }

    /**
     * The text of the view with this id that is on screen (the pager keeps pages beside it).
     */
    public static String shownText(Activity activity, int id) {
        View pager = activity.findViewById(R.id.pager);
        Rect screen = new Rect();
        // The pager's visible rectangle is taken as the screen; the neighbouring pages it keeps
        // laid out lie outside it.
        pager.getGlobalVisibleRect(screen);
        return shownText(activity.getWindow().getDecorView(), id, screen);
    }

    private static String shownText(View view, int id, Rect screen) {
        Rect rect = new Rect();
        // Depth-first, the first view with the id whose visible rectangle overlaps the screen
        // wins. An empty string also means nothing was found, so a match with empty text lets the
        // search go on.
        if (view.getId() == id && view.getGlobalVisibleRect(rect) && Rect.intersects(rect, screen)) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = shownText(((ViewGroup) view).getChildAt(i), id, screen);
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Done on the first-run settings screen, then the MainActivity it starts.
     */
    public static MainActivity openHome() {
        // Done saves the default settings and starts MainActivity; that Intent is used to build
        // home.
        Activity setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        setting.findViewById(R.id.tvDone).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
    }

    public static CityLocation place(String name, double latitude, double longitude) {
        CityLocation place = new CityLocation();
        place.setText(name);
        place.setLocation(new LocationWrapper(new Coordinates(latitude, longitude)));
        return place;
    }

    public static void idleUntil(BooleanSupplier done) {
        // Both clocks advance each round. idleFor moves the looper's paused clock by 20 ms so
        // posted and delayed work runs, and sleep gives the server and network threads real time
        // to answer. After 15 s of real time the assertion fails.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
