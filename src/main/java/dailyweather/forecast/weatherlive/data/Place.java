/*
 * Read-only place record holding a code, a name and a latitude/longitude pair, exposed through
 * getters alone. No constructor or setter assigns the fields, so within this class they stay null
 * or 0.0.
 */
package dailyweather.forecast.weatherlive.data;

public class Place {

    // identifier of the place
    private String code;

    // name of the place
    private String name;

    // coordinates
    private double latitude;
    private double longitude;

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
