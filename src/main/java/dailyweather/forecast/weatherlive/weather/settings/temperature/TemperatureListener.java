/*
 * One-method callback that LocationObserver.notifyListeners invokes on every registered listener.
 */
package dailyweather.forecast.weatherlive.weather.settings.temperature;

/**
 * Told when the temperature unit (KEY_TEMPERATURE) changes; registered in
 * WeatherConstants.temperatureObserver.
 */
public interface TemperatureListener {
    void onTemperatureChanged();
}
