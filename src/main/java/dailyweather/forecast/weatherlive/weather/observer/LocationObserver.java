/*
 * Keeps temperature-unit listeners in registration order and calls each one, on the notifying
 * thread, when notifyListeners runs.
 */
package dailyweather.forecast.weatherlive.weather.observer;

import dailyweather.forecast.weatherlive.weather.settings.temperature.TemperatureListener;

import java.util.ArrayList;

/**
 * Registry of the listeners told when the temperature unit changes.
 */
public class LocationObserver {
    /**
     * A plain list, so adding the same listener twice makes it called twice, and removeListener
     * drops only the first match.
     */
    private final ArrayList<TemperatureListener> listeners = new ArrayList<>();

    public void addListener(TemperatureListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TemperatureListener listener) {
        listeners.remove(listener);
    }

    /**
     * Works on a copy, so a listener may add or remove listeners from its callback.
     */
    public void notifyListeners() {
        for (TemperatureListener listener : new ArrayList<>(listeners)) {
            listener.onTemperatureChanged();
        }
    }
}
