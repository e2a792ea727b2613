/*
 * One-method callback that TimeFormatObserver.notifyListeners invokes on every registered
 * listener.
 */
package dailyweather.forecast.weatherlive.weather.settings.timeformat;

/**
 * Told when the 12/24-hour setting (KEY_TIME_FORMAT) changes; registered in
 * WeatherConstants.timeFormatObserver.
 */
public interface TimeFormatListener {
    void onTimeFormatChanged();
}
