/*
 * FragmentStatePagerAdapter giving one HomeWeatherFragment per location; with two or more
 * locations it adds a copy of the last location before the first and a copy of the first after the
 * last so paging can wrap. getItem maps each page to a location and caches its fragment, and
 * refreshFragment reloads a cached real page.
 */
package dailyweather.forecast.weatherlive.lockscreen;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.fragments.HomeWeatherFragment;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<CityLocation> locations;
    /**
     * Keyed by page position, not location index; null means no fragment has been made yet.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean autoLoop = true;

    public int getLocationCount() {
        if (this.locations == null) {
            return 0;
        }
        return this.locations.size();
    }

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<CityLocation> items) {
        super(fm);
        this.locations = items;
        if (this.locations == null) {
            this.locations = new ArrayList<>();
        }
        initFragments();
    }

    private void initFragments() {
        this.fragments.clear();
        int count = this.locations.size();
        // Two extra slots for the wrap copies; e.g. 3 locations give pages 0 to 4.
        if (count > 1) {
            count += 2;
        }
        for (int i = 0; i < count; i++) {
            this.fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int count = this.locations.size();
        boolean isFirst = false;
        // Page 0 maps to the last location, page count+1 to the first, any other page p to p-1;
        // with 3 locations, pages 0, 1, 3 and 4 map to 2, 0, 2 and 0. With one location page 0
        // maps to 0.
        int realPosition = position == 0 ? count - 1 : position == count + 1 ? 0 : position - 1;
        if (this.fragments.get(position) == null) {
            // isFirst is true for location 0, so both page 1 and its wrap copy get it.
            if (realPosition == 0) {
                isFirst = true;
            }
            this.fragments.put(position, HomeWeatherFragment.newInstance(this.locations.get(realPosition), isFirst));
        }
        return this.fragments.get(position);
    }

    public void refreshFragment(int position) {
        boolean isFirst = false;
        int count = this.locations.size();
        boolean refresh = true;
        int realPosition = position == 0 ? count - 1 : position == count + 1 ? 0 : position - 1;
        // The wrap-around copies (two or more locations) are never reloaded. Only real pages that
        // already have a fragment are refreshed.
        if (count > 1 && (position == 0 || position == count + 1)) {
            refresh = false;
        }
        if (this.fragments.get(position) != null && refresh) {
            HomeWeatherFragment fragment = (HomeWeatherFragment) this.fragments.get(position);
            if (realPosition == 0) {
                isFirst = true;
            }
            fragment.loadAddress(this.locations.get(realPosition), isFirst);
        }
    }

    @Override
    public int getCount() {
        int count = this.locations.size();
        if (count > 1) {
            return count + 2;
        }
        return count;
    }
}
