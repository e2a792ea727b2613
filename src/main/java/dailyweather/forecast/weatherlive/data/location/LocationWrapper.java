/*
 * Serializable wrapper holding one Coordinates object, taken at construction and returned as is; a
 * null argument is stored unchanged.
 */
package dailyweather.forecast.weatherlive.data.location;

import java.io.Serializable;

public class LocationWrapper implements Serializable {

    //coordinates for location
    private Coordinates coordinates;

    public LocationWrapper(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
