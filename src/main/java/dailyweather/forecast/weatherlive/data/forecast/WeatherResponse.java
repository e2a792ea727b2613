/*
 * Serializable root of a forecast: current conditions, hourly and daily lists, title, units,
 * language and name strings, and an update time. Units and lang start as empty strings and updated
 * starts at 0; the remaining fields start null. Setters exist only for current, name and updated,
 * so the other fields cannot be changed through this class.
 */
package dailyweather.forecast.weatherlive.data.forecast;

import java.io.Serializable;

public class WeatherResponse implements Serializable {

    private CurrentWeather current;
    private HourlyList hourly;
    private DailyList daily;

    private String title;
    private String units = "";
    private String lang = "";
    private String name;

    // update time
    private long updated = 0;

    public String getName() {
        return name;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setCurrent(CurrentWeather current) {
        this.current = current;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public HourlyList getHourly() {
        return hourly;
    }

    public DailyList getDaily() {
        return daily;
    }

    public String getUnits() {
        return units;
    }

    public String getLang() {
        return lang;
    }

    public CurrentWeather getCurrent() {
        return current;
    }

    public long getUpdated() {
        return updated;
    }

}
