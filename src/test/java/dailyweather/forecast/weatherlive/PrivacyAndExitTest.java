/*
 * Drives two paths from a home screen opened by TestServer.openHome against the StubServer. The
 * first is the drawer's privacy item, whose page loads AdConfig.privacyPolicyUrl in a WebView
 * behind a progress dialog. The second is a double Back press, which starts AdActivityLast, whose
 * No, Yes and Back each finish it. Each test gets its own server and home activity from start, and
 * stop ends the server. Every later screen is built from the Intent the screen before it queued.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import dailyweather.forecast.weatherlive.activities.Activity_PrivacyPolicy;
import dailyweather.forecast.weatherlive.activities.AdActivityLast;
import dailyweather.forecast.weatherlive.activities.AdConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import weatherstub.StubServer;

/** The privacy policy page from the drawer, and the exit screen from Back twice on home. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndExitTest {
    private StubServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = TestServer.start();
        main = TestServer.openHome();
        // Drops intents queued while home was being opened, such as the one from the settings
        // screen, so the first getNextStartedActivity in a test returns only what that test
        // caused.
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void stop() {
        // Runs even when an assertion fails, so the server's socket and thread are always released
        // before the next test starts its own.
        server.stop();
    }

    @Test
    public void drawerOpensThePrivacyPageWhichLoadsItsUrlBehindAProgressDialog() {
        main.findViewById(R.id.llPrivacyPolicy).performClick();
        Activity_PrivacyPolicy page = Robolectric.buildActivity(Activity_PrivacyPolicy.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(AdConfig.privacyPolicyUrl, shadowOf(web).getLastLoadedUrl());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Robolectric never loads the page, so the test calls the page's own WebViewClient to
        // signal that loading finished; the dialog must close in response.
        shadowOf(web).getWebViewClient().onPageFinished(web, AdConfig.privacyPolicyUrl);
        assertFalse(progress.isShowing());
    }

    @Test
    public void backTwiceOnHomeOpensTheExitScreenWhoseNoReturnsAndYesGoesHome() {
        // The last press may be from another test; the second press within 2 s opens the exit screen.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        HomeTest.pressBack(main);
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        // The first press only warns; null means no activity was queued by it.
        assertNull(shadowOf(main).getNextStartedActivity());
        HomeTest.pressBack(main);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AdActivityLast.class.getName(), open.getComponent().getClassName());
        assertFalse(main.isFinishing());

        // A fresh AdActivityLast is built from the same intent for each button, because the
        // previous instance has already finished.
        AdActivityLast exit = Robolectric.buildActivity(AdActivityLast.class, open).setup().get();
        exit.findViewById(R.id.btn_no).performClick();
        assertTrue(exit.isFinishing());
        assertNull(shadowOf(exit).getNextStartedActivity());
        assertFalse(main.isFinishing());

        exit = Robolectric.buildActivity(AdActivityLast.class, open).setup().get();
        exit.findViewById(R.id.btn_yes).performClick();
        Intent home = shadowOf(exit).getNextStartedActivity();
        // Yes sends a MAIN intent with CATEGORY_HOME, the launcher's home screen, and finishes the
        // exit screen.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(exit.isFinishing());

        exit = Robolectric.buildActivity(AdActivityLast.class, open).setup().get();
        exit.onBackPressed();
        assertTrue(exit.isFinishing());
    }
}
