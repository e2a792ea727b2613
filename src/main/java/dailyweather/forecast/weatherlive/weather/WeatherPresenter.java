/*
 * Keeps a final reference to the fragment passed in at construction; the reference is never
 * reassigned or exposed.
 */
package dailyweather.forecast.weatherlive.weather;

import dailyweather.forecast.weatherlive.fragments.BaseFragment;

/**
 * Created by each BaseFragment in onCreate; holds the fragment it belongs to.
 */
public class WeatherPresenter {
    private final BaseFragment fragment;

    public WeatherPresenter(BaseFragment fragment) {
        this.fragment = fragment;
    }
}
