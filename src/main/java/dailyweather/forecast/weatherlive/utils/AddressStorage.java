/*
 * Saves and finds CityInfo objects in Preferences under a key built from two coordinate strings.
 * The strings are joined as given, so the writer and reader must round them the same way.
 */
package dailyweather.forecast.weatherlive.utils;

import android.content.Context;

import dailyweather.forecast.weatherlive.data.CityInfo;
import dailyweather.forecast.weatherlive.storage.Preferences;

/**
 * Cache of reverse-geocoded addresses, keyed by the rounded coordinates that CityInfo carries in
 * temp (latitude) and rain (longitude).
 */
public class AddressStorage {

    private static String key(String latitude, String longitude) {
        return "KEY_CITY_INFO_" + latitude + "," + longitude;
    }

    public static void saveAddress(Context context, CityInfo cityInfo) {
        // temp "10.5" and rain "106.7" give the key KEY_CITY_INFO_10.5,106.7; a second save for
        // the same strings replaces the first.
        Preferences.putObject(cityInfo, key(cityInfo.temp, cityInfo.rain), context);
    }

    /**
     * Returns null when nothing was saved for these coordinates.
     */
    public static CityInfo findAddress(Context context, String latitude, String longitude) {
        return (CityInfo) Preferences.getObject(key(latitude, longitude), CityInfo.class, context);
    }
}
