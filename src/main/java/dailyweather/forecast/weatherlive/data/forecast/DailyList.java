/*
 * Serializable holder of DailyWeather days. getDays returns the stored list itself, so changes
 * made by callers show up here.
 */
package dailyweather.forecast.weatherlive.data.forecast;

import java.io.Serializable;
import java.util.ArrayList;

public class DailyList implements Serializable {

    private ArrayList<DailyWeather> days;

    public ArrayList<DailyWeather> getDays() {
        return days;
    }
}
