/*
 * Serializable per-hour forecast record with three longs (the timestamp, sunrise and sunset) plus
 * an icon and ten double readings. Values are read only through getters. With no setter or
 * constructor, fields that are never assigned keep 0, 0.0 or null.
 */
package dailyweather.forecast.weatherlive.data.forecast;

import java.io.Serializable;

public class HourlyWeather implements Serializable {

    private long timestamp;

    private String icon;

    private double moonPhase;
    private double uvIndex;

    private double pressure;
    private double humidity;
    private double dewPoint;
    private double cloudCover;

    private double temperature;
    /**
     * Stored as apparentTemp but exposed as getApparentTemperature, so a rename must keep the
     * field and the getter in step.
     */
    private double apparentTemp;

    private double windGust;
    private double windSpeed;


    /**
     * Sunrise and sunset live on each hourly record, so every hour carries its own pair of values
     * instead of sharing one daily pair.
     */
    private long sunrise;
    private long sunset;

    public long getSunrise() {
        return sunrise;
    }


    public double getWindSpeed() {
        return windSpeed;
    }

    public long getSunset() {
        return sunset;
    }

    public double getWindGust() {
        return windGust;
    }

    public double getApparentTemperature() {
        return apparentTemp;
    }

    public double getUvIndex() {
        return uvIndex;
    }


    public double getPressure() {
        return pressure;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getTemperature() {
        return temperature;
    }

    public String getIcon() {
        return icon;
    }

    public double getMoonPhase() {
        return moonPhase;
    }

    public double getDewPoint() {
        return dewPoint;
    }
}
