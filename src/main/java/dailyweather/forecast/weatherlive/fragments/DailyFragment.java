/*
 * Shows the list passed in the fragment arguments under "KEY_DAY" through a daily-mode
 * WeatherListAdapter, with unit flags read from preferences. onCreateView inflates the layout,
 * marks the daily view as loaded in WeatherConstants and calls initList. The time-format and
 * temperature callbacks rebuild the adapter from the same item list so that new settings take
 * effect. Distance changes reach only the empty base method.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.forecast.HourlyWeather;
import dailyweather.forecast.weatherlive.lockscreen.WeatherListAdapter;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;

import java.util.ArrayList;

public class DailyFragment extends BaseFragment {

    private ArrayList<Object> adapterItems = new ArrayList<>();
    private ArrayList<HourlyWeather> days = new ArrayList<>();
    private WeatherListAdapter adapter;
    private ListView listView;
    private String timeZone;
    private View rootView;

    /**
     * method to update list
     */
    private void updateItems() {
        // Copies days into the list the adapter holds; days must be non-null, since addAll throws
        // NullPointerException on null.
        adapterItems.clear();
        adapterItems.addAll(days);
    }

    private void initList() {
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        mainActivity.setTitleAndHideLocation(getResources().getString(R.string.title_daily_weather));
        mainActivity.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

        // Arguments must be set before the view is created and must carry both the item list and
        // the time zone string.
        Bundle bundle = getArguments();
        days = (ArrayList<HourlyWeather>) bundle.getSerializable("KEY_DAY");
        updateItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        // The item list goes in the adapter's third slot and the second is left null;
        // HourlyFragment fills the opposite slot.
        adapter = new WeatherListAdapter(getActivity(), null, adapterItems, timeZone, WeatherConstants.dailyMode, isFahrenheit(), isDistanceMetric(), is12HourFormat());
        listView.setAdapter(adapter);
        // With no items the list is hidden and the activity shows a fixed background instead.
        if (adapterItems.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showBackground(R.drawable.bg1);
        } else listView.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();

    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Uses listView and timeZone from initList, so it assumes the view already exists; a new
        // adapter is built because the unit flags are passed only to its constructor.
        adapter = new WeatherListAdapter(getActivity(), null, adapterItems, timeZone, WeatherConstants.dailyMode, isFahrenheit(), isDistanceMetric(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTemperatureChanged() {
        super.onTemperatureChanged();
        adapter = new WeatherListAdapter(getActivity(), null, adapterItems, timeZone, WeatherConstants.dailyMode, isFahrenheit(), isDistanceMetric(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        WeatherConstants.dailyLoaded = true;
        WeatherConstants.createdCount++;

        initList();
        return rootView;
    }

    @Override
    public void onStop() {

        super.onStop();
    }
}
