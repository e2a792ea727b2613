/*
 * Checks crash reporting across two app starts. The first start must leave a default
 * uncaught-exception handler that records a crash and still hands it to the handler installed
 * before it. The second start, together with ErrorReporter.report, must then log the crash. Log
 * lines are read back from Robolectric's ShadowLog under the DebugLog tag.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import dailyweather.forecast.weatherlive.reporting.ErrorReporter;
import dailyweather.forecast.weatherlive.storage.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import weatherstub.StubServer;

/** A crash recorded in one run is reported through the Logger at the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Captured when the test instance is built, before any activity starts, so stop can put the
     * JVM-wide handler back and later tests do not inherit the app's handler.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stop() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        server.stop();
    }

    @Test
    public void crashIsRecordedHandedOnAndReportedOnceAtTheNextStart() {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before the first start so the app's handler wraps this recorder; the assert
        // below shows the crash is passed on unchanged.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        Preferences.putString("KEY_REMEMBER", "true", RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MainActivity.class).setup();
        RuntimeException crash = new IllegalStateException("crash for the report");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), handedOn);

        // Cleared so that only lines from the second start and the explicit report are counted;
        // between them exactly one must appear.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        ErrorReporter.report(RuntimeEnvironment.getApplication());
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugLog")) {
            if (item.type == Log.ERROR && item.msg.contains("Crash report")) {
                reports.add(item.msg);
            }
        }
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).contains("Package: dailyweather.forecast.weatherlive"));
        assertTrue(reports.get(0).contains("IllegalStateException: crash for the report"));
    }
}
