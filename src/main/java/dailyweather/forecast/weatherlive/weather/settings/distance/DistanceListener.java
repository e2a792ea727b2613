/*
 * One-method callback that a DistanceObserver invokes on each registered listener.
 */
package dailyweather.forecast.weatherlive.weather.settings.distance;

/**
 * Told when the distance unit (KEY_DISTANCE) changes; registered in
 * WeatherConstants.distanceObserver.
 */
public interface DistanceListener {
    void onDistanceChanged();
}
