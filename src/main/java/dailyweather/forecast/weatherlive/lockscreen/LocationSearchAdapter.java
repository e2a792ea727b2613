/*
 * ListView adapter for location search results that shows each CityLocation's text and reports
 * taps to a LocationClickListener with the tapped position.
 */
package dailyweather.forecast.weatherlive.lockscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.weather.LocationClickListener;

import java.util.ArrayList;

public class LocationSearchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CityLocation> items;
    private LocationClickListener clickListener;

    public class SearchViewHolder {
        LinearLayout container;
        TextView label;
    }

    public LocationSearchAdapter(Context context, ArrayList<CityLocation> items, LocationClickListener click) {
        this.context = context;
        this.items = items;
        this.clickListener = click;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        SearchViewHolder holder;
        // A recycled row reuses the holder stored in its tag, so findViewById runs only when a row
        // is first inflated.
        if (view == null) {
            holder = new SearchViewHolder();
            // Inflated with no parent, so the layout root's layout params are not applied by the
            // inflater.
            view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_search_location, null);
            holder.label = (TextView) view.findViewById(R.id.tv_info_location_search);
            holder.container = (LinearLayout) view.findViewById(R.id.ll_item_search);
            view.setTag(holder);
        } else {
            holder = (SearchViewHolder) view.getTag();
        }
        holder.label.setText(this.items.get(position).getText());
        // Set on every call because a recycled row may now show a different position.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position from this getView call, with false as the third argument.
                LocationSearchAdapter.this.clickListener.onLocationClick(view, position, false);
            }
        });
        return view;
    }
}
