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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10: the privacy policy page and the exit screen. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndExitTest {

    @Test
    public void privacyPageLoadsItsUrlBehindAProgressDialog() {
        Activity_PrivacyPolicy page = Robolectric.buildActivity(Activity_PrivacyPolicy.class).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(AdConfig.privacyPolicyUrl, shadowOf(web).getLastLoadedUrl());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, AdConfig.privacyPolicyUrl);
        assertFalse(progress.isShowing());
    }

    @Test
    public void exitScreenYesGoesHomeNoAndBackClose() {
        AdActivityLast exit = Robolectric.buildActivity(AdActivityLast.class).setup().get();
        exit.findViewById(R.id.btn_yes).performClick();
        Intent home = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(exit.isFinishing());

        exit = Robolectric.buildActivity(AdActivityLast.class).setup().get();
        exit.findViewById(R.id.btn_no).performClick();
        assertTrue(exit.isFinishing());
        assertNull(shadowOf(exit).getNextStartedActivity());

        exit = Robolectric.buildActivity(AdActivityLast.class).setup().get();
        exit.onBackPressed();
        assertTrue(exit.isFinishing());
    }
}
