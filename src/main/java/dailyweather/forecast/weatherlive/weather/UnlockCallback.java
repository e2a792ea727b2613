/*
 * Callback pair through which the unlock bar reports a touch starting on it and a slide that
 * reached the end.
 */
package dailyweather.forecast.weatherlive.weather;

/**
 * Unlock bar events: onUnlockTouch when a touch starts on it, onUnlocked when it has been slid to
 * the end.
 */
public interface UnlockCallback {
    void onUnlockTouch();

    void onUnlocked();
}
