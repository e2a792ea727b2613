/*
 * RecyclerView adapter that shows one row per DailyWeather item, with a time label, an icon and a
 * temperature. onBindViewHolder fills each row from the list, time zone and flags given to the
 * constructor, and wires a click listener plus a touch listener that reports the row's position.
 */
package dailyweather.forecast.weatherlive.lockscreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.forecast.DailyWeather;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.ForecastClickListener;
import dailyweather.forecast.weatherlive.weather.ForecastTouchListener;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourViewHolder> {
    protected Context context;
    private boolean fahrenheit;
    /**
     * When true the time label becomes the formatted date, a space, then the formatted time.
     */
    private boolean showDate;
    private String timeZone;
    private ArrayList<DailyWeather> hours;
    private ForecastClickListener listener;
    private ForecastTouchListener touchListener;

    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView tempText;
        public ImageView icon;
        private LinearLayout container;

        public HourViewHolder(View view) {
            super(view);
            this.timeText = view.findViewById(R.id.tvHourItem);
            this.tempText = view.findViewById(R.id.tvTemperature);
            this.icon = view.findViewById(R.id.ivIconHourly);
            this.container = view.findViewById(R.id.ll_hour);
        }
    }

    class HourClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (HourlyAdapter.this.listener != null) {
                HourlyAdapter.this.listener.onForecastClick(view, false);
            }
        }
    }

    public HourlyAdapter(Context context, ArrayList<DailyWeather> hours, String timeZone, boolean isFahrenheit, boolean showDate, ForecastClickListener listener, ForecastTouchListener touchListener) {
        this.context = context;
        this.timeZone = timeZone;
        this.hours = hours;
        this.showDate = showDate;
        this.fahrenheit = isFahrenheit;
        this.listener = listener;
        this.touchListener = touchListener;
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView adds the row to the list itself.
        return new HourViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false));
    }

    @Override
    public void onBindViewHolder(HourViewHolder holder, final int position) {
        // position is final so the touch listener created below can capture it.
        DailyWeather hour = this.hours.get(position);
        holder.icon.setImageResource(WeatherUtils.getIconResource(hour.getIcon()));
        // No zero padding here, so 7 stays "7". The Celsius path converts first and then
        // rounds.
        if (this.fahrenheit) {
            // The temperature shown is taken from getHumidity, rounded to the nearest whole
            // number.
            holder.tempText.setText(String.valueOf(Math.round(hour.getHumidity())));
        } else {
            holder.tempText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(hour.getHumidity()))));
        }
        if (this.showDate) {
            holder.timeText.setText(WeatherUtils.formatDate(hour.getTimestamp(), this.timeZone) + " " + WeatherUtils.formatTime(hour.getTimestamp(), this.timeZone));
        } else {
            holder.timeText.setText(WeatherUtils.formatTime(hour.getTimestamp(), this.timeZone));
        }
        // The click listener may be null; that is checked at tap time.
        holder.container.setOnClickListener(new HourClickListener());
        // Every bind replaces the touch listener, so the position it reports is the one from the
        // latest bind. touchListener is called with no null check, so this adapter needs a
        // non-null one.
        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                HourlyAdapter.this.touchListener.onForecastTouch(view, position);
                // Returning false leaves the event unconsumed, so the click listener set above
                // still receives the tap.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.hours.size();
    }
}
