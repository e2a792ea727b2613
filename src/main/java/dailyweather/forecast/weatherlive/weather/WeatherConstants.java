/*
 * Holds mutable static state that any screen, service or widget in the process reads and writes
 * directly, plus one listener registry each for the time format, the temperature unit and the
 * distance unit. Nothing here synchronises or resets these fields, so they keep their values until
 * the process ends.
 */
package dailyweather.forecast.weatherlive.weather;

import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.weather.observer.DistanceObserver;
import dailyweather.forecast.weatherlive.weather.observer.LocationObserver;
import dailyweather.forecast.weatherlive.weather.observer.TimeFormatObserver;

/**
 * Process-wide state shared between screens, widgets and the lock screen, plus one listener
 * registry per setting.
 */
public class WeatherConstants {
    public static final String dailyMode = "daily";
    public static final String hourlyMode = "hourly";

    public static final TimeFormatObserver timeFormatObserver = new TimeFormatObserver();
    /**
     * Registry of the temperature-unit listeners.
     */
    public static final LocationObserver temperatureObserver = new LocationObserver();
    public static final DistanceObserver distanceObserver = new DistanceObserver();

    /**
     * Flags and counters start as false and 0, and only other code changes them.
     */
    public static boolean lockHomeClicked;
    public static boolean lockToggleTouched;
    public static boolean pendingPrimary;
    public static boolean pendingSecondary;
    public static int openCount;

    public static boolean dailyLoaded;
    public static boolean hourlyLoaded;
    public static int createdCount;

    /**
     * Index of the location the widget shows; the response last loaded for it.
     */
    public static int currentIndex;
    /**
     * Null until some code stores a response.
     */
    public static WeatherResponse weatherResponse;
}
