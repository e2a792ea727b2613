/*
 * Persists the list of city locations as one Gson JSON array under a single key in a named
 * preferences file. Add and remove each load the whole list, change it and save it back, so every
 * change rewrites the full array. Saving uses commit, which writes synchronously.
 */
package dailyweather.forecast.weatherlive.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import dailyweather.forecast.weatherlive.data.location.CityLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeatherListStore {

    /**
     * Returns null rather than an empty list when nothing has been saved, so callers must check
     * for null.
     */
    public static ArrayList<CityLocation> loadWeatherList(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.droidteam.weather.WEATHER_APP", Context.MODE_PRIVATE);

        ArrayList<CityLocation> weatherList = null;
        if(pref.contains("WEATHER_LIST")) {
            String currentData = pref.getString("WEATHER_LIST", null);
            // The parsed array is copied into an ArrayList because the list from Arrays.asList is
            // fixed-size, and add or remove on it would throw.
            weatherList = new ArrayList<>(Arrays.asList(new Gson().fromJson(currentData, CityLocation[].class)));
        }
        return weatherList;
    }

    public static void removeWeather(Context mContext, int position) {
        List<CityLocation> cityLocationList = loadWeatherList(mContext);
        if(cityLocationList != null) {
            // position is a list index; a value outside 0 to size minus 1 throws
            // IndexOutOfBoundsException before anything is saved.
            cityLocationList.remove(position);
            saveWeatherList(mContext, cityLocationList);
        }
    }

    public static void addWeather(Context mContext, CityLocation cityLocation) {
        List<CityLocation> cityLocationList = loadWeatherList(mContext);
        // On the first add there is no stored list yet, so a one-element array gets saved.
        if(cityLocationList == null)
            cityLocationList = new ArrayList<>();

        cityLocationList.add(cityLocation);
        saveWeatherList(mContext, cityLocationList);
    }

    public static void saveWeatherList(Context mContext, List<CityLocation> cityLocations) {
        SharedPreferences pref = mContext.getSharedPreferences("com.droidteam.weather.WEATHER_APP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String data = new Gson().toJson(cityLocations);
        editor.putString("WEATHER_LIST", data);
        // commit blocks until the write finishes, unlike apply in Preferences.
        editor.commit();
    }


}
