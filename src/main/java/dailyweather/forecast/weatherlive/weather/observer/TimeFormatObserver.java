/*
 * Keeps time-format listeners in registration order and calls each one, on the notifying thread,
 * when notifyListeners runs.
 */
package dailyweather.forecast.weatherlive.weather.observer;

import dailyweather.forecast.weatherlive.weather.settings.timeformat.TimeFormatListener;

import java.util.ArrayList;

/**
 * Registry of the listeners told when the 12/24-hour setting changes.
 */
public class TimeFormatObserver {
    /**
     * A plain list, so adding the same listener twice makes it called twice, and removeListener
     * drops only the first match.
     */
    private final ArrayList<TimeFormatListener> listeners = new ArrayList<>();

    public void addListener(TimeFormatListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TimeFormatListener listener) {
        listeners.remove(listener);
    }

    /**
     * Works on a copy, so a listener may add or remove listeners from its callback.
     */
    public void notifyListeners() {
        for (TimeFormatListener listener : new ArrayList<>(listeners)) {
            listener.onTimeFormatChanged();
        }
    }
}
