/*
 * Keeps the home pager circular. After a swipe settles on a wrap-around copy at either end, it
 * jumps without animation to the matching real page, then refreshes that page and sets the toolbar
 * title from the matching entry of locations. onPageSelected only records the latest page, and all
 * the work happens when the scroll state turns idle.
 */
package dailyweather.forecast.weatherlive.weather.pager;

import android.support.v4.view.ViewPager;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.lockscreen.WeatherPagerAdapter;

import java.util.ArrayList;

/**
 * Once the home pager settles, a wrap-around copy (see WeatherPagerAdapter) is swapped for the
 * real page of the same place; the page settled on is refreshed and its place becomes the title.
 */
public class WeatherPageChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private WeatherPagerAdapter adapter;
    private ArrayList<CityLocation> locations;
    /**
     * Page last selected, seeded from the pager so that a settle with no selection still refreshes
     * the page on screen.
     */
    private int position;

    public WeatherPageChangeListener(ViewPager viewPager, WeatherPagerAdapter adapter, ArrayList<CityLocation> locations) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.locations = locations;
        this.position = viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }
        int count = locations.size();
        int realPosition = position;
        // With fewer than two places there are no copies and pages match places one to one.
        if (count >= 2) {
            // With three locations the pager has items 0 to 4: page 0 copies the last place and
            // jumps to 3, page 4 copies the first and jumps to 1, and realPosition is then
            // position - 1.
            if (position == 0) {
                position = count;
                viewPager.setCurrentItem(position, false);
            } else if (position == count + 1) {
                position = 1;
                viewPager.setCurrentItem(position, false);
            }
            realPosition = position - 1;
        }
        adapter.refreshFragment(position);
        ((MainActivity) viewPager.getContext()).setToolbarTitle(locations.get(realPosition).getText());
    }
}
