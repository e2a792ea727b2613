/*
 * Serializable bundle of six public boolean flags, each false until assigned.
 */
package dailyweather.forecast.weatherlive.data;

import java.io.Serializable;

public class Settings2 implements Serializable {

    public boolean enabled, vibrate, notify, darkMode, metric, sound;
}
