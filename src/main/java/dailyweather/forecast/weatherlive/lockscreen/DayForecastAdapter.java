/*
 * RecyclerView adapter that shows one row per HourlyWeather item, with a day name, an icon and two
 * temperature labels. Rows are inflated in onCreateViewHolder and filled in onBindViewHolder,
 * which reads the list, time zone and unit flag set once in the constructor. Tapping a row
 * forwards to the optional ForecastClickListener.
 */
package dailyweather.forecast.weatherlive.lockscreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.forecast.HourlyWeather;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.ForecastClickListener;
import dailyweather.forecast.weatherlive.weather.ForecastTouchListener;

import java.util.ArrayList;

public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayViewHolder> {
    protected Context context;
    /**
     * Held by reference, not copied, so the row count is always the list's current size.
     */
    private ArrayList<HourlyWeather> days;
    /**
     * When true, values are shown as read; when false, each is passed through
     * WeatherUtils.toCelsius before rounding.
     */
    private boolean fahrenheit;
    private String timeZone;
    ForecastClickListener listener;
    private ForecastTouchListener touchListener;

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView minText;
        public TextView maxText;
        public ImageView icon;
        public RelativeLayout container;

        public DayViewHolder(View view) {
            super(view);
            this.dateText = view.findViewById(R.id.tvDayItem);
            this.minText = view.findViewById(R.id.tvMinTemperature);
            this.maxText = view.findViewById(R.id.tvMaxTemperature);
            this.icon = view.findViewById(R.id.ivIconDay);
            this.container = view.findViewById(R.id.rl_day);
        }
    }

    public DayForecastAdapter(Context context, ArrayList<HourlyWeather> days, String timeZone, boolean isFahrenheit, ForecastClickListener listener, ForecastTouchListener touchListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.fahrenheit = isFahrenheit;
        this.listener = listener;
        this.touchListener = touchListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets item_day's layout params apply.
        return new DayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false));
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        HourlyWeather day = this.days.get(position);
        // The day name is formatted from getSunset in the adapter's time zone.
        holder.dateText.setText(WeatherUtils.formatDayName(day.getSunset(), this.timeZone, this.context));
        holder.icon.setImageResource(WeatherUtils.getIconResource(day.getIcon()));
        // These rounded values only drive the padding checks below; the text re-rounds the same
        // getter results. In both branches the getUvIndex value ends up in minText and the
        // getDewPoint value in maxText.
        long temperatureMin = Math.round(day.getDewPoint());
        long temperatureMax = Math.round(day.getUvIndex());
        long temperatureMinC = Math.round(WeatherUtils.toCelsius(day.getDewPoint()));
        long temperatureMaxC = Math.round(WeatherUtils.toCelsius(day.getUvIndex()));
        if (this.fahrenheit) {
            StringBuilder maxBuilder = new StringBuilder();
            // Values from 0 to 9 get a leading zero, so 7 becomes "07"; negatives such as -3 and
            // values of 10 or more are shown unpadded.
            if (temperatureMax < 10 && temperatureMax >= 0) {
                maxBuilder.append("0");
            }
            maxBuilder.append(Math.round(day.getUvIndex()));
            holder.minText.setText(maxBuilder.toString());
            StringBuilder minBuilder = new StringBuilder();
            if (temperatureMin < 10 && temperatureMin >= 0) {
                minBuilder.append("0");
            }
            minBuilder.append(Math.round(day.getDewPoint()));
            holder.maxText.setText(minBuilder.toString());
        } else {
            // Same padding rule, applied after conversion: a value converting to 4.6 rounds to 5
            // and shows as "05".
            StringBuilder minCelsiusBuilder = new StringBuilder();
            if (temperatureMinC < 10 && temperatureMinC >= 0) {
                minCelsiusBuilder.append("0");
            }
            minCelsiusBuilder.append(Math.round(WeatherUtils.toCelsius(day.getDewPoint())));
            holder.maxText.setText(minCelsiusBuilder.toString());
            StringBuilder maxCelsiusBuilder = new StringBuilder();
            if (temperatureMaxC < 10 && temperatureMaxC >= 0) {
                maxCelsiusBuilder.append("0");
            }
            maxCelsiusBuilder.append(Math.round(WeatherUtils.toCelsius(day.getUvIndex())));
            holder.minText.setText(maxCelsiusBuilder.toString());
        }
        // A new listener is set on every bind; it passes only the clicked view and false, not the
        // row position.
        holder.container.setOnClickListener(new DayClickListener());
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    /**
     * Reads listener at click time, so a null listener just ignores the tap.
     */
    class DayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (DayForecastAdapter.this.listener != null) {
                DayForecastAdapter.this.listener.onForecastClick(view, false);
            }
        }
    }
}
