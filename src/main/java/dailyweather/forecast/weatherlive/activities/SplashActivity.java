package dailyweather.forecast.weatherlive.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import dailyweather.forecast.weatherlive.R;

/**
 * Splash screen that shows a spinner for two seconds, then opens the settings screen and closes
 * itself.
 */
public class SplashActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private CountDownTimer timer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws because
        // the content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.adview_layout_first);



        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // Waits 2000 ms in total with a tick every 500 ms; the ticks do nothing, so only onFinish
        // has an effect.
        timer = new CountDownTimer(2000, 500) {

            public void onTick(long millisUntilFinished) {
                // You can update your progress bar here or leave this empty.
            }

            public void onFinish() {
                // This is where you go to the next screen.
                startActivity(new Intent(getBaseContext(), Activity_Setting.class));

                // Finishing removes the splash from the back stack, so Back on the settings screen
                // does not return here.
                finish();

                progressBar.setVisibility(View.GONE);
            }

        }.start();

    }

    /** Leaving before the two seconds end cancels the timer, so no settings screen opens. */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

}
