/*
 * isLongClick tells a long press from a plain tap on the same row.
 */
package dailyweather.forecast.weatherlive.weather;

import android.view.View;

/**
 * Tap on a row of a location list; position indexes the adapter's list.
 */
public interface LocationClickListener {
    void onLocationClick(View view, int position, boolean isLongClick);
}
