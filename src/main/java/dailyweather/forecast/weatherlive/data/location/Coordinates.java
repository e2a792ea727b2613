/*
 * Serializable latitude/longitude pair set once by the constructor. There are no setters, and the
 * arguments are stored without any range check.
 */
package dailyweather.forecast.weatherlive.data.location;

import java.io.Serializable;

public class Coordinates implements Serializable {
    private double latitude;
    private double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
