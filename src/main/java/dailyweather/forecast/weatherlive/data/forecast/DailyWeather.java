/*
 * Serializable per-day forecast record holding a long timestamp, an icon string and nine double
 * readings: temperature, feels-like, pressure, humidity, UV, dew point, wind chill, gust and
 * speed. Each field is private and read through a getter, and none has a setter, so values left
 * unassigned stay 0, 0.0 or null.
 */
package dailyweather.forecast.weatherlive.data.forecast;

import java.io.Serializable;

public class DailyWeather implements Serializable {

    private long timestamp;

    private String icon;

    private double temperature;
    private double feelsLike;

    private double pressure;
    private double humidity;
    private double uvIndex;
    private double dewPoint;
    /**
     * Wind chill and feels-like are stored as separate values, and nothing here derives one from
     * the other.
     */
    private double windChill;

    private double windGust;
    private double windSpeed;

    public double getTemperature() {
        return temperature;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getPressure() {
        return pressure;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getFeelsLike() {
        return feelsLike;
    }

    public double getWindChill() {
        return windChill;
    }

    public double getWindGust() {
        return windGust;
    }

    public String getIcon() {
        return icon;
    }
}
