/*
 * Serializable snapshot of current conditions: a long timestamp, icon and description strings, and
 * ten double readings from humidity to precipitation. Every field is private and read through a
 * getter. No setter or constructor exists, so nothing in this class assigns a value, and each
 * field keeps 0, 0.0 or null unless it is filled from outside.
 */
package dailyweather.forecast.weatherlive.data.forecast;

import java.io.Serializable;

public class CurrentWeather implements Serializable {

    private long timestamp;
    private String icon;
    private String description;

    private double humidity;
    private double pressure;

    private double temperature;
    private double tempMax;
    private double tempMin;

    private double windDirection;
    private double windSpeed;

    private double visibility;
    private double uvIndex;
    private double precipitation;

    public String getDescription() {
        return description;
    }

    public double getPressure() {
        return pressure;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getHumidity() {
        return humidity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Getter names differ from the field names here: getTemperatureMin returns tempMin and
     * getTemperatureMax returns tempMax, so renaming either field means updating its getter too.
     */
    public double getTemperatureMin() {
        return tempMin;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getTemperatureMax() {
        return tempMax;
    }

    public double getWindDirection() {
        return windDirection;
    }

    public String getIcon() {
        return icon;
    }

    public double getVisibility() {
        return visibility;
    }

    public double getPrecipitation() {
        return precipitation;
    }
}
