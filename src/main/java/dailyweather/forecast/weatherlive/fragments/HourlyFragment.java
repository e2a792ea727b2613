/*
 * Shows the list passed in the fragment arguments under "KEY_HOURLY" through an hourly-mode
 * WeatherListAdapter, with unit flags read from preferences. onCreateView inflates the layout,
 * marks the hourly view as loaded in WeatherConstants, bumps the shared created count and calls
 * initList. Each of the three unit-change callbacks rebuilds the adapter from the same item list,
 * because the flags are fixed when the adapter is constructed.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.forecast.DailyWeather;
import dailyweather.forecast.weatherlive.lockscreen.WeatherListAdapter;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;

import java.util.ArrayList;

public class HourlyFragment extends BaseFragment{

    private ArrayList<DailyWeather> hours = new ArrayList<>();
    private ArrayList<Object> hourItems = new ArrayList<>();
    private WeatherListAdapter adapter;
    private ListView listView;
    private String timeZone;
    private View rootView;

    /**
     * method to update list
     */
    private void updateItems() {
        // A missing "KEY_HOURLY" argument leaves hours null; the guard then keeps hourItems empty,
        // so initList takes its empty-list branch instead of throwing.
        if (hours != null) {
            hourItems.clear();
            hourItems.addAll(hours);
        }
    }

    private void initList(){
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        mainActivity.setTitleAndHideLocation(getResources().getString(R.string.title_hourly_weather));
        mainActivity.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

        Bundle bundle = getArguments();
        hours = (ArrayList<DailyWeather>) bundle.getSerializable("KEY_HOURLY");
        updateItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        // hourItems fills the adapter's second slot and the third stays null, the reverse of
        // DailyFragment.
        adapter = new WeatherListAdapter(getActivity(), hourItems, null, timeZone, WeatherConstants.hourlyMode, isFahrenheit(), isDistanceMetric(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no items the list is hidden and the activity shows a fixed background.
        if (hourItems.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showBackground(R.drawable.bg1);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Depends on initList having set listView and timeZone, so it must not run before the view
        // exists; the other two callbacks below share this rule.
        adapter = new WeatherListAdapter(getActivity(), hourItems, null, timeZone, WeatherConstants.hourlyMode, isFahrenheit(), isDistanceMetric(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTemperatureChanged() {
        super.onTemperatureChanged();
        adapter = new WeatherListAdapter(getActivity(), hourItems, null, timeZone, WeatherConstants.hourlyMode, isFahrenheit(), isDistanceMetric(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceChanged() {
        super.onDistanceChanged();
        // Unlike DailyFragment, a distance change here also rebuilds the adapter, so the new
        // distance flag reaches it.
        adapter = new WeatherListAdapter(getActivity(), hourItems, null, timeZone, WeatherConstants.hourlyMode, isFahrenheit(), isDistanceMetric(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        WeatherConstants.hourlyLoaded = true;
        // Incremented each time the view is created, not once per fragment object.
        WeatherConstants.createdCount++;
        initList();
        return rootView;
    }

    @Override
    public void onStop() {

        super.onStop();
    }
}
