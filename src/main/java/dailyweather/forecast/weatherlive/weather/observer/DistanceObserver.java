/*
 * Keeps distance-unit listeners in registration order and calls each one, on the notifying thread,
 * when notifyListeners runs.
 */
package dailyweather.forecast.weatherlive.weather.observer;

import dailyweather.forecast.weatherlive.weather.settings.distance.DistanceListener;

import java.util.ArrayList;

/**
 * Registry of the listeners told when the distance unit changes.
 */
public class DistanceObserver {
    /**
     * A plain list, so adding the same listener twice makes it called twice, and removeListener
     * drops only the first match.
     */
    private final ArrayList<DistanceListener> listeners = new ArrayList<>();

    public void addListener(DistanceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DistanceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Works on a copy, so a listener may add or remove listeners from its callback.
     */
    public void notifyListeners() {
        for (DistanceListener listener : new ArrayList<>(listeners)) {
            listener.onDistanceChanged();
        }
    }
}
