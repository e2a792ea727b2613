/*
 * enabled is the new state; listeners change their controls to match it.
 */
package dailyweather.forecast.weatherlive.weather;

/**
 * Keeps the lock-screen controls in step; source names where the change was made, e.g.
 * "LOCK_HOME".
 */
public interface LockScreenListener {
    void onLockScreenStateChanged(boolean enabled, String source);
}
