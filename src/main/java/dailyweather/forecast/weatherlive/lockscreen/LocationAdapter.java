/*
 * RecyclerView adapter listing saved CityLocation entries, each with a name, an optional delete
 * icon and a clickable container. Tapping a row forwards its position to the
 * LocationClickListener. Tapping the delete icon opens a confirmation dialog, and only its
 * positive button leads to deleteLocation, which updates the list, the stored weather and the
 * view, then calls the LocationChangeListener.
 */
package dailyweather.forecast.weatherlive.lockscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.weather.LocationClickListener;

import java.util.ArrayList;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {
    private Context context;
    private boolean showDelete;
    private LocationClickListener clickListener;
    /**
     * Called after every deletion with no null check, so it must be set before a delete is
     * confirmed.
     */
    private LocationChangeListener callback;
    private ArrayList<CityLocation> locations;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView locationName;
        private ImageView deleteIcon;
        private LinearLayout container;

        public ViewHolder(View view) {
            super(view);
            this.locationName = view.findViewById(R.id.tvInfoLocation);
            this.deleteIcon = view.findViewById(R.id.ivDelete);
            this.container = view.findViewById(R.id.ll_my_location);
        }
    }

    /**
     * Cancel handler that does nothing; the dialog closes on its own when the button is pressed.
     */
    class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
        }
    }

    public interface LocationChangeListener {
        void onLocationsChanged();
    }

    /**
     * position is the one captured at bind time and is used as-is once the user confirms.
     */
    private void confirmDelete(final int position) {
        new AlertDialog.Builder(this.context).setTitle(R.string.dialog_delete_address).setMessage(R.string.dialog_msg_delete_address).setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LocationAdapter.this.deleteLocation(position);
            }
        }).setNegativeButton(R.string.dialog_button_cancel, new NoOpClickListener()).show();
    }

    /**
     * Removes the same index from the in-memory list and from WeatherListStore, so both must be
     * ordered alike. notifyItemRangeChanged rebinds rows from position onward so their click
     * handlers capture their new positions; e.g. deleting index 1 of 4 makes the old index 2
     * rebind as 1. showDelete is set to true so delete icons stay visible after a removal.
     */
    private void deleteLocation(int position) {
        this.showDelete = true;
        this.locations.remove(position);
        WeatherListStore.removeWeather(this.context, position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.locations.size());
        this.callback.onLocationsChanged();
    }

    public LocationAdapter(Context context, ArrayList<CityLocation> items, boolean delete, LocationClickListener click, LocationChangeListener callback) {
        this.context = context;
        this.locations = items;
        this.showDelete = delete;
        this.clickListener = click;
        this.callback = callback;
    }

    @Override
    public LocationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(LocationAdapter.ViewHolder holder, final int position) {
        holder.locationName.setText(this.locations.get(position).getText());
        // GONE rather than INVISIBLE, so the hidden icon takes no space.
        holder.deleteIcon.setVisibility(this.showDelete ? View.VISIBLE : View.GONE);
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationAdapter.this.confirmDelete(position);
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationAdapter.this.clickListener.onLocationClick(view, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.locations.size();
    }
}
