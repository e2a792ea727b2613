/*
 * Serializable wrapper around a list of CityLocation. getLocations returns the stored list, which
 * stays null until something assigns it.
 */
package dailyweather.forecast.weatherlive.data.location;

import java.io.Serializable;
import java.util.ArrayList;

public class LocationList implements Serializable {

    //place list
    private ArrayList<CityLocation> locations;

    public ArrayList<CityLocation> getLocations() {
        return locations;
    }
}
