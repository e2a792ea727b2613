/*
 * Shared base for the app's list fragments. It supplies empty network and settings callbacks for
 * subclasses to override, and reads the three display-unit flags from stored preferences. It also
 * registers the fragment with the time-format, temperature and distance observers in
 * WeatherConstants from onCreate until onDestroy. Subclasses build their adapters from
 * is12HourFormat, isFahrenheit and isDistanceMetric, and rebuild them from the change callbacks
 * those observers trigger.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.activities.BaseActivity;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.ResponseListener;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;
import dailyweather.forecast.weatherlive.weather.WeatherPresenter;
import dailyweather.forecast.weatherlive.weather.settings.distance.DistanceListener;
import dailyweather.forecast.weatherlive.weather.settings.temperature.TemperatureListener;
import dailyweather.forecast.weatherlive.weather.settings.timeformat.TimeFormatListener;

public class BaseFragment extends Fragment implements Response.ErrorListener,
        ResponseListener, TimeFormatListener, TemperatureListener, DistanceListener {

    private WeatherPresenter presenter;
    /**
     * Read once when the fragment object is constructed, from MainActivity's static accessor, not
     * from the host the fragment is later attached to.
     */
    public MainActivity mainActivity = MainActivity.getMainActivity();

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onRequestError(RequestType requestType, int errorCode, String text) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String result) {
    }

    public void showToast(String message) {
        // Appending an empty string turns a null message into the text "null" instead of passing
        // null to makeText.
        Toast.makeText(MainActivity.getInstance(), message + "", Toast.LENGTH_LONG).show();
    }

    /**
     * Boolean.parseBoolean gives true only for the stored string "true" in any letter case, so an
     * unset or any other value reads as false; the two methods below follow the same rule.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(Preferences.getString("KEY_TIME_FORMAT", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(Preferences.getString("KEY_TEMPERATURE", getContext()));
    }

    public boolean isDistanceMetric() {
        return Boolean.parseBoolean(Preferences.getString("KEY_DISTANCE", getContext()));
    }

    /**
     * Returns BaseActivity's static instance instead of the attached host, so the preference reads
     * above go through that instance whether or not the fragment is attached.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getInstance();
    }

    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onTemperatureChanged() {
    }

    @Override
    public void onDistanceChanged() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new WeatherPresenter(this);

        // Each of these three registrations is paired with a removeListener call in onDestroy, so
        // the fragment's membership in the observers spans exactly onCreate to onDestroy.
        WeatherConstants.timeFormatObserver.addListener(this);
        WeatherConstants.temperatureObserver.addListener(this);
        WeatherConstants.distanceObserver.addListener(this);
    }

    @Override
    public void onDestroy() {
        WeatherConstants.timeFormatObserver.removeListener(this);
        WeatherConstants.temperatureObserver.removeListener(this);
        WeatherConstants.distanceObserver.removeListener(this);
        super.onDestroy();
    }
}
