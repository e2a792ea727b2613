/*
 * Shows the weather of one place as a page of the home pager: the current temperature, summary and
 * icon, a horizontal strip and a vertical list of forecast rows. onCreateView binds the views and
 * calls loadAddress, which shows any answer held in ObjectStore and, only on the page that is on
 * screen, asks WeatherUpdater for a new one. onRequestSuccess stores the parsed answer under the
 * place's text and calls showWeather again. The static pendingAddresses set is shared by every
 * page and makes the next request of a marked place ignore the time of the cached answer.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.Weather;
import dailyweather.forecast.weatherlive.data.forecast.CurrentWeather;
import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.data.location.Coordinates;
import dailyweather.forecast.weatherlive.lockscreen.DayForecastAdapter;
import dailyweather.forecast.weatherlive.lockscreen.HourlyAdapter;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.WeatherUpdater;
import dailyweather.forecast.weatherlive.storage.ObjectStore;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.ForecastClickListener;
import dailyweather.forecast.weatherlive.weather.ForecastTouchListener;

import java.util.Arrays;
import java.util.HashSet;

/**
 * One page of the home pager: the weather of the place passed in under "KEY_ADDRESS", with an
 * hourly strip and a day list that open HourlyFragment and DailyFragment. Answers are kept in
 * ObjectStore under the place's text and reused while fresh.
 */
public class HomeWeatherFragment extends BaseFragment implements ForecastClickListener, ForecastTouchListener {

    /**
     * Texts of the places whose next request must ignore the cached answer.
     */
    private static final HashSet<String> pendingAddresses = new HashSet<>();

    /**
     * The place this page shows; setUserVisibleHint reloads it, so it must be set by onCreateView
     * before the page can come on screen.
     */
    private CityLocation address;
    /**
     * Null until a cached or fetched answer exists; showWeather, onForecastClick and the settings
     * callbacks all read it.
     */
    private WeatherResponse response;
    private TextView nameText;
    private TextView temperatureText;
    private TextView summaryText;
    private ImageView iconView;
    private RecyclerView hourRecycler;
    private RecyclerView dayRecycler;

    /**
     * The place travels in the arguments bundle, so a page recreated by the system still finds it
     * when onCreateView reads it back.
     */
    public static HomeWeatherFragment newInstance(CityLocation address, boolean isFirst) {
        HomeWeatherFragment fragment = new HomeWeatherFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_ADDRESS", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Places are matched by their text, and the set is static, so the mark holds for every page
     * until onRequestSuccess stores a new answer for that place.
     */
    public static void addPendingAddress(String[] addresses) {
        pendingAddresses.addAll(Arrays.asList(addresses));
    }

    /**
     * Shows the cached answer for the place, if any. Only the page on screen sends a request:
     * all pages share one request tag, and each request cancels the one before it. isFirst (the
     * first place's page) is not used.
     */
    public void loadAddress(CityLocation address, boolean isFirst) {
        this.address = address;
        // The name is set at once, even when no answer is cached yet.
        nameText.setText(address.getText());
        // The place's text is the store key, the same key onRequestSuccess writes under.
        Weather cached = ObjectStore.getInstance().get(address.getText());
        if (cached != null) {
            response = cached.getData();
            showWeather();
        }
        // Pages next to the current one are created by the pager too; this check keeps them from
        // sending a request that would cancel the visible page's own request.
        if (getUserVisibleHint()) {
            mainActivity.setToolbarTitle(address.getText());
            // The advertisement entry has no location and is never fetched.
            if (address.getLocation() != null) {
                // A missing cache or a pending place sends 0 as the last update time; otherwise
                // the time saved with the cached answer is sent, e.g. the millisecond stamp
                // onRequestSuccess wrote.
                long lastUpdate = cached == null || pendingAddresses.contains(address.getText()) ? 0L : cached.getTime();
                Coordinates coordinates = address.getLocation().getCoordinates();
                // The result arrives in onRequestSuccess on this fragment.
                new WeatherUpdater(this).requestWeatherIfStale(coordinates.getLatitude(), coordinates.getLongitude(), lastUpdate);
            }
        }
    }

    /**
     * The page that comes on screen loads its place, so its request goes out.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // nameText is null before onCreateView has run, and address is unset then too, so a hint
        // given that early does nothing; onCreateView loads the place itself.
        if (isVisibleToUser && nameText != null) {
            loadAddress(address, false);
        }
    }

    /**
     * Needs response to be non-null and the views bound; each call rebuilds both adapters, so the
     * unit and clock settings in force at the time are used.
     */
    private void showWeather() {
        CurrentWeather current = response.getCurrent();
        String timeZone = response.getTitle();
        // getWindSpeed holds the temperature in degrees F, as on the lock screen.
        if (isFahrenheit()) {
            temperatureText.setText(Math.round(current.getWindSpeed()) + "\u00B0F");
        } else {
            temperatureText.setText(Math.round(WeatherUtils.toCelsius(current.getWindSpeed())) + "\u00B0C");
        }
        summaryText.setText(WeatherUtils.getSummaryText(current.getDescription(), getContext()));
        iconView.setImageResource(WeatherUtils.getIconResource(current.getIcon()));
        // The daily list holds the hourly rows and the hourly list the daily rows.
        hourRecycler.setAdapter(new HourlyAdapter(getContext(), response.getDaily().getDays(), timeZone, isFahrenheit(), is12HourFormat(), this, this));
        dayRecycler.setAdapter(new DayForecastAdapter(getContext(), response.getHourly().getHours(), timeZone, isFahrenheit(), this, this));
        // Only the visible page sets the shared home background, so a neighbouring page's answer
        // does not replace it.
        if (getUserVisibleHint()) {
            mainActivity.setHomeImage(WeatherUtils.getBackgroundResource(current.getIcon()));
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String result) {
        // Other request types reaching this listener are ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            WeatherResponse parsed = WeatherUtils.parseWeather(result);
            // A text that does not parse leaves the old answer on screen and the place still
            // pending, so the next visible load asks again.
            if (parsed != null) {
                Weather weather = new Weather();
                weather.setData(parsed);
                // This stamp is what loadAddress later sends as the last update time.
                weather.setTime(System.currentTimeMillis());
                weather.setTitle(address.getText());
                ObjectStore.getInstance().put(address.getText(), weather);
                // The mark is cleared only after the new answer is stored, so a failed request
                // keeps forcing the next one.
                pendingAddresses.remove(address.getText());
                response = parsed;
                showWeather();
            }
        }
    }

    /**
     * Forecast items of both adapters come with detail false, so the tapped row's container tells
     * the two lists apart.
     */
    @Override
    public void onForecastClick(View view, boolean detail) {
        // Clicks only come from adapters built in showWeather, so response is set whenever this
        // runs.
        Bundle bundle = new Bundle();
        bundle.putString("KEY_TIMEZONE", response.getTitle());
        Fragment fragment;
        // WeatherListAdapter reads hourly rows as DailyWeather and daily rows as HourlyWeather.
        if (view.getId() == R.id.ll_hour) {
            fragment = new HourlyFragment();
            bundle.putSerializable("KEY_HOURLY", response.getDaily().getDays());
        } else {
            fragment = new DailyFragment();
            bundle.putSerializable("KEY_DAY", response.getHourly().getHours());
        }
        fragment.setArguments(bundle);
        // MainActivity.handleNavigationBack undoes these when it returns to the pager.
        mainActivity.showBackground(WeatherUtils.getBackgroundResource(response.getCurrent().getIcon()));
        // Location tapping and the drawer stay disabled while the detail fragment covers the
        // pager.
        mainActivity.setLocationClickable(false);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainActivity.showFragment(fragment, true);
    }

    /**
     * Keeps the home pager from taking the gesture, so the hourly strip can scroll sideways.
     */
    @Override
    public void onForecastTouch(View view, int position) {
        // position is not needed; any touch on an item blocks the pager for the rest of that
        // gesture.
        mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Without an answer there is nothing to redraw; the new setting is used when one arrives.
        if (response != null) {
            showWeather();
        }
    }

    @Override
    public void onTemperatureChanged() {
        super.onTemperatureChanged();
        if (response != null) {
            showWeather();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are bound before loadAddress runs, since it writes nameText and may call
        // showWeather.
        View rootView = inflater.inflate(R.layout.fragment_home_weather, container, false);
        nameText = (TextView) rootView.findViewById(R.id.tv_home_name);
        temperatureText = (TextView) rootView.findViewById(R.id.tv_home_temperature);
        summaryText = (TextView) rootView.findViewById(R.id.tv_home_summary);
        iconView = (ImageView) rootView.findViewById(R.id.iv_home_icon);
        hourRecycler = (RecyclerView) rootView.findViewById(R.id.rv_home_hourly);
        // Layout managers are set here, before loadAddress may attach adapters.
        hourRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        dayRecycler = (RecyclerView) rootView.findViewById(R.id.rv_home_daily);
        dayRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // isFirst is passed as false; the place comes from the bundle written by newInstance.
        loadAddress((CityLocation) getArguments().getSerializable("KEY_ADDRESS"), false);
        return rootView;
    }
}
