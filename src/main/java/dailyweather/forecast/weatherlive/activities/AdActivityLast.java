/*
 * Shows a full-screen yes/no screen with an interstitial ad tied to the back key. Yes opens the
 * home screen and finishes; No only finishes. When AdConfig.adsEnabled is set, onCreate configures
 * and loads an interstitial. Back shows it if it has loaded and otherwise finishes, and closing
 * the ad finishes the activity and requests a new ad.
 */
package dailyweather.forecast.weatherlive.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dailyweather.forecast.weatherlive.R;

public class AdActivityLast extends Activity implements View.OnClickListener {
    Button btnNo, btnYes;
    private InterstitialAd interstitialAd;

    /**
     * Builds a request marked with a test device id and starts an asynchronous load; isLoaded
     * turns true only after that load completes.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
            .build();

        interstitialAd.loadAd(adRequest);
    }

    private void bindButtons() {
        btnNo = (Button) findViewById(R.id.btn_no);
        btnNo.setOnClickListener(this);

        btnYes = (Button) findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(this);
    }

    /**
     * With ads disabled, the interstitial is created but never loaded, so isLoaded stays false and
     * back simply finishes.
     */
    public void onBackPressed() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }

    @SuppressLint("WrongConstant")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_no:
                finish();
                return;
            case R.id.btn_yes:
                // The HOME category intent brings up the launcher; this activity then finishes.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
                finish();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.adview_layout_last);

        interstitialAd = new InterstitialAd(this);
        if (AdConfig.adsEnabled) {
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
            interstitialAd.setAdListener(new AdCloseListener());
            loadInterstitialAd();
        }
        bindButtons();
    }

    class AdCloseListener extends AdListener {

        public void onAdLoaded() {
        }

        /**
         * finish comes first, then a fresh ad is requested, so that a later isLoaded check can
         * succeed again.
         */
        public void onAdClosed() {
            AdActivityLast.this.finish();
            AdActivityLast.this.loadInterstitialAd();
        }
    }
}
