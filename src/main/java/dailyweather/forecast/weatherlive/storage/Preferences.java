/*
 * Static helpers over SharedPreferences: objects are stored as Gson JSON strings, while strings
 * and the API key go in the default preferences file. Booleans each get their own file named by
 * the key. Every write here uses apply, which returns before the data reaches disk.
 */
package dailyweather.forecast.weatherlive.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class Preferences {

    @SuppressWarnings("unused")
    private static String TAG = "PreferenceHelper";

    /**
     * The type may be a generic Type such as a list type, so Gson rebuilds the elements with their
     * own class; the caller casts the returned Object.
     */
    public static Object getObject(String key, Type type, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, "");
        return new Gson().fromJson(json, type);
    }

    public static String getApiKey(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no key has been saved.
        return prefs.getString("API_KEY", "");
    }

    public static void setApiKey(Context context, String apiKey) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("API_KEY", apiKey);
        editor.apply();
    }

    public static void putObject(Object object, String key, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Read back with getObject using the same key and a matching type.
        editor.putString(key, new Gson().toJson(object));
        editor.apply();
    }

    public static void putString(String key, String value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Each boolean gets its own preferences file named after the key, not the default file, so
     * only getBoolean reads it back.
     */
    public static void putBoolean(String key, boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(key, value).apply();  // Saving Boolean
    }

    public static boolean getBoolean(String key, Context context){
        SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // A key never written gives false.
        return settings.getBoolean(key, false);
    }

    public static String getString(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike getApiKey, a missing key returns the literal "fail", so callers must compare
        // against that value rather than test for empty.
        return prefs.getString(key, "fail");
    }


}
