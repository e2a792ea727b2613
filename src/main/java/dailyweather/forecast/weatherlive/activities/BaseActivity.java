/*
 * Base activity that remembers the most recently created or resumed instance in a static field and
 * routes the back key through a finish-once guard. It implements Volley's error listener and the
 * app's request listener with empty bodies, so subclasses override only the callbacks they need.
 */
package dailyweather.forecast.weatherlive.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.ResponseListener;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, ResponseListener {

    /**
     * Set in both onCreate and onResume and never cleared, so getInstance returns whichever
     * activity last came forward, even after it is destroyed.
     */
    private static BaseActivity instance;
    /**
     * Guards finishOnce; onStop sets it back to false so a later back press can finish again.
     */
    private boolean finished = false;

    public static BaseActivity getInstance() {
        return instance;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onRequestError(RequestType requestType, int errorCode, String message) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back keep the default handling; back calls finishOnce instead of the
        // superclass, so repeated presses call finish once.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        finishOnce();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        finished = false;
    }


    /**
     * The lock makes the check and the set of finished one step, so two concurrent calls cannot
     * both reach finish.
     */
    synchronized protected void finishOnce() {
        if (!finished) {
            finished = true;
            super.finish();
        }
    }

    public Context getContext() {
        return this;
    }
}
