/*
 * Serializable city summary holding name, temperature, rain and icon strings; temperature and rain
 * default to "0".
 */
package dailyweather.forecast.weatherlive.data;

import java.io.Serializable;

public class CityInfo implements Serializable {

    public String name = "";
    public String temp = "0";
    public String rain = "0";
    public String icon = "";

}
