package dailyweather.forecast.weatherlive.data.daily;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * days has package access and stays null until assigned.
 */
public class DailyContainer implements Serializable {

    // list of daily data
    ArrayList<DailyResponse> days;

    // returns the daily data
    public ArrayList<DailyResponse> getDays() {
        // Returns the stored list itself, so changes made by callers show here.
        return days;
    }
}
