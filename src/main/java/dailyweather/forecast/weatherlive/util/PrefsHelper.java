/*
 * Reads and writes string values in the default SharedPreferences, turning any key object into its
 * text with String.valueOf. Each call fetches the preferences again from the given Context and
 * caches them in a static field. Failures are logged through Logger rather than thrown.
 */
package dailyweather.forecast.weatherlive.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    private static SharedPreferences prefs;

    //Preference helper which gets the value from the default SharedPreferences
    public static String getPreference(Context c, Object index, String def) {
        // This lookup sits outside the try, so an exception while obtaining the preferences
        // reaches the caller instead of falling back to def.
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String res = def;
        try {
            // If the key holds a value that is not a string, getString throws; the catch then
            // leaves res at def.
            res = prefs.getString(String.valueOf(index), def);
        } catch (Exception x) {
            Logger.logException(x);
        }

        return res;
    }

    //Preference helper which puts the value to the default SharedPreferences
    public static void putPreference(Context c, Object index, String value) {

        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(String.valueOf(index), value);
            // commit writes synchronously on the calling thread before it returns.
            editor.commit();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
