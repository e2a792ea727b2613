/*
 * Serializable holder of HourlyWeather entries. getHours hands back the stored list, not a copy.
 */
package dailyweather.forecast.weatherlive.data.forecast;

import java.io.Serializable;
import java.util.ArrayList;

public class HourlyList implements Serializable {

    private ArrayList<HourlyWeather> hours;

    public ArrayList<HourlyWeather> getHours() {
        return hours;
    }
}
