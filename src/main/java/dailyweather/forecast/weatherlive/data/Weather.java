/*
 * Serializable wrapper that pairs a WeatherResponse with a long update time and a title. The data
 * and the time can be both set and read, but the title has a setter and no getter, so nothing
 * shown can read it back.
 */
package dailyweather.forecast.weatherlive.data;

import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;

import java.io.Serializable;

public class Weather implements Serializable {

    // weather response
    private WeatherResponse data;

    // time of update
    private long time;

    // title
    private String title;

    public WeatherResponse getData() {
        return data;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setData(WeatherResponse data) {
        this.data = data;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }
}
