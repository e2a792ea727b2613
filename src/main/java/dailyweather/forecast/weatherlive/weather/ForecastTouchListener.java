/*
 * HomeWeatherFragment uses it to keep the pager out of sideways scrolls.
 */
package dailyweather.forecast.weatherlive.weather;

import android.view.View;

/**
 * Touch on a forecast item; position is the item's adapter position at bind time.
 */
public interface ForecastTouchListener {
    void onForecastTouch(View view, int position);
}
