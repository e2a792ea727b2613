/*
 * HomeWeatherFragment implements it and tells forecast rows apart by the clicked view's id.
 */
package dailyweather.forecast.weatherlive.weather;

import android.view.View;

/**
 * Clicks on the lock-screen pages. detail is true for the page buttons (settings, camera, share,
 * rate) and false for forecast items and the menu's Done.
 */
public interface ForecastClickListener {
    void onForecastClick(View view, boolean detail);
}
