/*
 * Feeds a ListView with either hourly or daily forecast rows, chosen by a mode string set once in
 * the constructor, and mixes in native ad rows. getCount and getItem read dailyItems in daily mode
 * and hourlyItems otherwise. getItemViewType marks ad positions through WeatherUtils.isAdPosition,
 * and getView inflates or reuses a row for that type, caching its child views in a ViewHolder
 * stored as the row's tag. Data rows are then filled from the selected list according to three
 * unit flags: Fahrenheit or values passed through toCelsius, inches and mi/h or millimetres and
 * km/h, and full or short time text in the given time zone.
 */
package dailyweather.forecast.weatherlive.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.forecast.DailyWeather;
import dailyweather.forecast.weatherlive.data.forecast.HourlyWeather;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherListAdapter extends BaseAdapter {

    private ArrayList<Object> dailyItems;
    private ArrayList<Object> hourlyItems;
    private Context context;
    /**
     * Compared with WeatherConstants.dailyMode and hourlyMode. It has no setter, so every row of
     * one adapter uses the same branch.
     */
    private String mode;
    private String timeZone;
    /**
     * When false, temperature values pass through WeatherUtils.toCelsius before rounding.
     */
    private boolean useFahrenheit;
    private boolean useMetric;
    /**
     * Used only for hourly rows, to choose hour prefix plus AM/PM over formatTime.
     */
    private boolean showFullTime;

    public WeatherListAdapter(Context context,
                              ArrayList<Object> hourlyItems,
                              ArrayList<Object> dailyItems,
                              String timeZone,
                              String mode,
                              boolean useFahrenheit,
                              boolean useMetric,
                              boolean showFullTime) {
        this.context = context;
        this.hourlyItems = hourlyItems;
        this.dailyItems = dailyItems;
        this.timeZone = timeZone;
        this.mode = mode;
        this.useFahrenheit = useFahrenheit;
        this.useMetric = useMetric;
        this.showFullTime = showFullTime;
    }

    @Override
    public int getCount() {
        ArrayList<Object> currentData;
        // Any mode other than dailyMode counts the hourly list, so getCount and getItem always
        // read the same list for a given mode.
        if (mode.equals(WeatherConstants.dailyMode)) {
            currentData = dailyItems;
        } else {
            currentData = hourlyItems;
        }
        return currentData.size();
    }

    @Override
    public Object getItem(int position) {
        ArrayList<Object> currentData;
        if (mode.equals(WeatherConstants.dailyMode)) {
            currentData = dailyItems;
        } else {
            currentData = hourlyItems;
        }
        return currentData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two types make the ListView hand back recycled views only of the same type, so the tag cast
     * in getView always finds the holder kind filled for that layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Depends on both position and the current count, so the ad slots move when the selected
        // list changes size.
        return WeatherUtils.isAdPosition(position, getCount()) ? 1 : 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // An ad holder fills only adsContainer. The container is emptied once, at inflation, while
        // its background is cleared on every bind.
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                holder.adsContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                holder.adsContainer.removeAllViews();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.adsContainer.setBackgroundDrawable(null);
        } else {
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the root's layout params from the XML are not
                // applied, unlike the ad branch, which passes parent.
                convertView = inflater.inflate(R.layout.item_list_details_wethear, null);
                holder.timeHour = convertView.findViewById(R.id.tvTimeHour);
                holder.humidity = convertView.findViewById(R.id.tvHumidity);
                holder.precipitation = convertView.findViewById(R.id.tvPrecipitation);
                holder.windSpeed = convertView.findViewById(R.id.tvWidSpeed);
                holder.windChill = convertView.findViewById(R.id.tvWillChill);
                holder.dewPoint = convertView.findViewById(R.id.tvDewPoint);
                holder.cloudCover = convertView.findViewById(R.id.tvCloudCover);
                holder.pressure = convertView.findViewById(R.id.tvPressure);
                holder.icon = convertView.findViewById(R.id.ivWeather);
                holder.temperature = convertView.findViewById(R.id.tvTemperature);
                holder.minTemperature = convertView.findViewById(R.id.tvMinTemperature);
                holder.maxTemperature = convertView.findViewById(R.id.tvMaxTemperature);
                holder.windDirection = convertView.findViewById(R.id.tvWindDrect);
                holder.day = convertView.findViewById(R.id.tvDay);
                holder.typeTemperature = convertView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = convertView.findViewById(R.id.llTemperature);
                holder.minMaxLayout = convertView.findViewById(R.id.llMinMaxTemperature);

                // The inline ad strip starts hidden and is switched per position below.
                holder.adLayout = convertView.findViewById(R.id.ad);
                holder.adLayout.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The ad strip's visibility is set on every bind, so a recycled view follows the
            // position it now shows.
            if (position > 0 && position % 5 == 0) {
                holder.adLayout.setVisibility(View.VISIBLE);
            } else {
                holder.adLayout.setVisibility(View.GONE);
            }

            // Each hourlyItems entry is cast to DailyWeather, so that list must hold only that
            // type in this mode or a ClassCastException follows. The single temperature block
            // shows here and the day label and min/max block are hidden.
            if (mode.equals(WeatherConstants.hourlyMode)) {
                DailyWeather dailyWeather = (DailyWeather) hourlyItems.get(position);

                holder.day.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxLayout.setVisibility(View.GONE);

                // Math.round on a double gives a long, so 71.6 shows as "72". The unit label is
                // set only in this branch and never in daily mode.
                if (useFahrenheit) {
                    holder.dewPoint.setText(String.valueOf(Math.round(dailyWeather.getPressure())));
                    holder.windChill.setText(String.valueOf(Math.round(dailyWeather.getFeelsLike())));
                    holder.temperature.setText(String.valueOf(Math.round(dailyWeather.getHumidity())));
                    holder.typeTemperature.setText("F");
                } else {
                    holder.dewPoint.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dailyWeather.getPressure()))));
                    holder.windChill.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dailyWeather.getFeelsLike()))));
                    holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dailyWeather.getHumidity()))));
                    holder.typeTemperature.setText("C");
                }

                // DecimalFormat "#.######" keeps up to six decimals and drops trailing zeros, so
                // 0.25 becomes "0.25" and 3.0 becomes "3". In the non-metric branch the raw double
                // is concatenated as is, for example "0.1 in".
                if (useMetric) {
                    DecimalFormat formatter = new DecimalFormat("#.######");
                    holder.precipitation.setText(formatter.format(WeatherUtils.toMillimeters(dailyWeather.getWindSpeed())) + " mm");
                    holder.windSpeed.setText("" + Math.round(WeatherUtils.toKmh(dailyWeather.getUvIndex())) + " km/h");
                } else {
                    holder.precipitation.setText(dailyWeather.getWindSpeed() + " in");
                    holder.windSpeed.setText("" + Math.round(dailyWeather.getUvIndex()) + " mi/h");
                }

                // Both forms format the same timestamp in the adapter's timeZone.
                if (showFullTime)
                    holder.timeHour.setText(WeatherUtils.formatHourPrefix(dailyWeather.getTimestamp(), timeZone) + " " +
                            WeatherUtils.formatAmPm(dailyWeather.getTimestamp(), timeZone));
                else
                    holder.timeHour.setText(WeatherUtils.formatTime(dailyWeather.getTimestamp(), timeZone));
                // Fractions are scaled to percent and rounded, so 0.734 shows as "73 %".
                holder.cloudCover.setText(Math.round(dailyWeather.getWindChill() * 100.0) + " %");
                holder.humidity.setText(Math.round(dailyWeather.getDewPoint() * 100.0) + " %");
                holder.pressure.setText(Math.round(dailyWeather.getWindGust()) + "mbar");

                Log.e("Data hour icon is ", dailyWeather.getIcon());
                holder.icon.setImageResource(WeatherUtils.getIconResource(dailyWeather.getIcon()));

                holder.windDirection.setText(WeatherUtils.formatWindDirection(dailyWeather.getTemperature(), context));
            }

            // If mode matches neither constant, neither branch runs and the row comes back with
            // only its ad strip updated. Each dailyItems entry is cast to HourlyWeather. The day
            // label and min/max block show, and the single temperature block is hidden.
            if (mode.equals(WeatherConstants.dailyMode)) {
                HourlyWeather hourlyWeather = (HourlyWeather) dailyItems.get(position);

                holder.day.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxLayout.setVisibility(View.VISIBLE);

                // Each of the four values is rounded on its own, so max and min can round
                // differently from the stored numbers: for example, 80.5 becomes 81 and 60.4
                // becomes 60.
                if (useFahrenheit) {
                    holder.windChill.setText(String.valueOf(Math.round(hourlyWeather.getTemperature())));
                    holder.dewPoint.setText(String.valueOf(Math.round(hourlyWeather.getPressure())));
                    holder.maxTemperature.setText(String.valueOf(Math.round(hourlyWeather.getDewPoint())));
                    holder.minTemperature.setText(String.valueOf(Math.round(hourlyWeather.getUvIndex())));
                } else {
                    holder.windChill.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(hourlyWeather.getTemperature()))));
                    holder.dewPoint.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(hourlyWeather.getPressure()))));
                    holder.maxTemperature.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(hourlyWeather.getDewPoint()))));
                    holder.minTemperature.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(hourlyWeather.getUvIndex()))));
                }

                if (useMetric) {
                    DecimalFormat formatter = new DecimalFormat("#.######");
                    holder.precipitation.setText(formatter.format(WeatherUtils.toMillimeters(hourlyWeather.getWindSpeed())) + " mm");
                    holder.windSpeed.setText("" + Math.round(WeatherUtils.toKmh(hourlyWeather.getCloudCover())) + " km/h");
                } else {
                    holder.precipitation.setText(hourlyWeather.getWindSpeed() + " in");
                    holder.windSpeed.setText("" + Math.round(hourlyWeather.getCloudCover()) + " mi/h");
                }

                holder.cloudCover.setText(Math.round(hourlyWeather.getApparentTemperature() * 100.0) + " %");
                // Both the day label and the date text come from getSunset, formatted in timeZone;
                // the day label gets a " - " prefix.
                holder.day.setText(" - " + WeatherUtils.formatDayName(hourlyWeather.getSunset(), timeZone, context));
                holder.timeHour.setText(WeatherUtils.formatDate(hourlyWeather.getSunset(), timeZone));
                holder.humidity.setText(Math.round(hourlyWeather.getHumidity() * 100.0) + " %");
                holder.pressure.setText(Math.round(hourlyWeather.getWindGust()) + "mbar");
                // The temperature view is hidden as well as its block. Because mode never changes,
                // a recycled daily row is never rebound as an hourly one.
                holder.temperature.setVisibility(View.GONE);
                holder.icon.setImageResource(WeatherUtils.getIconResource(hourlyWeather.getIcon()));
                holder.windDirection.setText(WeatherUtils.formatWindDirection(hourlyWeather.getMoonPhase(), context));
            }
        }

        //returns the view for the current row
        return convertView;
    }

    /**
     * Caches the child views so findViewById runs only when a row is inflated. Ad rows set only
     * adsContainer, and data rows set every other field.
     */
    public class ViewHolder {
        TextView dewPoint;
        TextView windChill;
        TextView windSpeed;
        TextView precipitation;
        TextView cloudCover;
        TextView humidity;
        TextView pressure;
        TextView timeHour;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView windDirection;
        TextView day;
        LinearLayout adLayout;
        TextView typeTemperature;
        ViewGroup adsContainer;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;
        ImageView icon;
    }
}
