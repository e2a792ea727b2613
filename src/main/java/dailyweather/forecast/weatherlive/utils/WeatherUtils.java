/*
 * Static helpers used across the app: network checks, Base64 and URL encoding for server requests,
 * Gson parsing of forecasts, permission and window handling for the lock screen, unit conversions,
 * time formatting, and the mapping of forecast icon keys to drawables. All methods are stateless;
 * each formatter is made per call and given the forecast's time zone, except getAmPmMarker, which
 * uses the device's zone.
 */
package dailyweather.forecast.weatherlive.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.Gson;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.service.LockScreen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers for the weather screens, widgets and services. The forecast server answers in
 * US units (°F, mph, inches) with times in milliseconds; the formatters show a time in the
 * forecast's own time zone.
 */
public class WeatherUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null info and so false; a network that exists but is not
        // connected is false too.
        return info != null && info.isConnected();
    }

    /**
     * Packs a request for the app's server: Base64 of the UTF-8 bytes, URL-safe, on one line.
     */
    public static String encodeParam(String text) {
        // URL_SAFE writes '-' and '_' in place of '+' and '/', and NO_WRAP keeps the text free of
        // line breaks, so it can sit in a URL.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Unpacks the server's answer, which is standard Base64 of UTF-8 text.
     */
    public static String decodeResponse(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the text is not a forecast.
     */
    public static WeatherResponse parseWeather(String json) {
        try {
            // Any exception, such as malformed JSON, is caught and turned into null.
            return new Gson().fromJson(json, WeatherResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The app offers no choice of the short address form, so the full address is always used.
     */
    public static boolean useFullAddress(Context context) {
        return true;
    }

    public static void dismissLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreen.class));
    }

    /**
     * The lock screen is drawn over other apps, which needs this permission from API 23 on.
     */
    public static boolean hasOverlayPermission(Context context) {
        // Below API 23 the permission is granted at install, so true is returned without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens this app's overlay permission page; the answer comes back with request code 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // The caller's onActivityResult must look for request code 1102 and then check
            // hasOverlayPermission again; below API 23 nothing starts.
            activity.startActivityForResult(intent, 1102);
        }
    }

    /**
     * Lets the activity's window show over the keyguard, or stops it from doing so.
     */
    public static void setLockScreenActive(Context context, boolean active) {
        // The context must be an Activity; any other context fails the cast with a
        // ClassCastException.
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        if (active) {
            ((Activity) context).getWindow().addFlags(flags);
        } else {
            ((Activity) context).getWindow().clearFlags(flags);
        }
    }

    public static void loadBackground(Context context, int drawableRes, ImageView imageView) {
        imageView.setImageResource(drawableRes);
    }

    /**
     * Shares the store link of this app. A context that is not an activity starts the chooser in
     * a new task.
     */
    public static void shareApp(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // A null title leaves the chooser's heading to the system.
        Intent chooser = Intent.createChooser(share, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * True when a process of the given package is running.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process named exactly after the package matches; a secondary process
                // named with a ':' suffix does not.
                if (process.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sizes a dialog's content view to widthPercent of the screen width and the given height
     * (a pixel size or a ViewGroup.LayoutParams constant).
     */
    public static void sizeDialog(Context context, View view, int widthPercent, int height) {
        // The product is taken before the division so whole numbers keep their precision: 1080 px
        // at 90 gives 1080 * 90 / 100 = 972; dividing first would give 90 / 100 = 0.
        int width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has no layout params yet gets new ones instead of having fields set on a
        // null object.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /**
     * The given instant as a calendar in the given time zone.
     */
    public static Calendar applyTimeZone(long millis, String timeZone) {
        // The calendar's fields are then read in that zone, e.g. its hour is the local hour of the
        // forecast place.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Whether a list row holds a native ad instead of a forecast item. The forecast lists hold
     * forecast items only, and their ad strip sits inside every fifth weather row, so only a
     * position past the items would be an ad row.
     */
    public static boolean isAdPosition(int position, int count) {
        // With 10 items, position 9 is an item and position 10 would be an ad row.
        return position >= count;
    }

    public static double toCelsius(double fahrenheit) {
        // Done in double arithmetic: 212 gives 180 * 5 / 9 = 100 and 32 gives 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double toKmh(double mph) {
        // 10 mph gives 16.09344 km/h.
        return mph * 1.609344;
    }

    public static double toMillimeters(double inches) {
        // 0.5 in gives 12.7 mm.
        return inches * 25.4;
    }

    /**
     * The server's summary is already display text.
     */
    public static String getSummaryText(String summary, Context context) {
        return summary;
    }

    /**
     * Compass point (N, NE, ... NW) of a bearing in degrees, by 45° sectors.
     */
    public static String formatWindDirection(double degrees, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // Rounding picks the nearest sector: 100° gives 2.22, rounded to 2; 350° gives 7.78,
        // rounded to 8, and % length wraps that back to the first entry when the array holds 8
        // points.
        return directions[(int) Math.round(degrees / 45) % directions.length];
    }

    private static String format(long millis, String timeZone, String pattern) {
        // A new formatter per call means no formatter instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        // DateFormat.format(Object) accepts a Number and reads it as epoch milliseconds.
        return format.format(millis);
    }

    /**
     * Full weekday name, e.g. "Monday", in the context's language.
     */
    public static String formatDayName(long millis, String timeZone, Context context) {
        // The pattern is read in the context's configured locale, so the day name follows the app
        // language rather than the default locale.
        SimpleDateFormat format = new SimpleDateFormat("EEEE", context.getResources().getConfiguration().locale);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(millis);
    }

    /**
     * Month and day, e.g. "12/16".
     */
    public static String formatDate(long millis, String timeZone) {
        return format(millis, timeZone, "MM/dd");
    }

    /**
     * 24-hour time, e.g. "14:05".
     */
    public static String formatTime(long millis, String timeZone) {
        return format(millis, timeZone, "HH:mm");
    }

    /**
     * 12-hour time without the marker, e.g. "02:05"; formatAmPm gives the marker.
     */
    public static String formatHourPrefix(long millis, String timeZone) {
        return format(millis, timeZone, "hh:mm");
    }

    /**
     * AM/PM marker in the given time zone.
     */
    public static String formatAmPm(long millis, String timeZone) {
        // The marker comes from the default locale, e.g. "PM" for 14:05.
        return format(millis, timeZone, "a");
    }

    /**
     * AM/PM marker in the device's time zone.
     */
    public static String getAmPmMarker(long millis) {
        // No zone is set, so the marker follows the device's time zone, not the forecast's.
        return new SimpleDateFormat("a").format(millis);
    }

    /**
     * Weather icon for a forecast icon key such as "partly-cloudy-day"; clear day otherwise.
     */
    public static int getIconResource(String icon) {
        // icon must not be null, since a switch on a null String throws NullPointerException;
        // "clear-day" and unknown keys both fall to the default.
        switch (icon) {
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "rain":
                return R.drawable.ic_rain;
            case "snow":
                return R.drawable.ic_snow;
            case "sleet":
                return R.drawable.ic_sleet;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            case "cloudy":
                return R.drawable.ic_cloudy;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            default:
                return R.drawable.ic_clear_day;
        }
    }

    /**
     * Background picture for a forecast icon key; bg1 otherwise.
     */
    public static int getBackgroundResource(String icon) {
        // Several keys share one picture, e.g. rain and sleet; icon must not be null here either.
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.bg_clear_night;
            case "rain":
            case "sleet":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "cloudy":
            case "partly-cloudy-day":
            case "wind":
                return R.drawable.bg_cloudy;
            case "fog":
                return R.drawable.bg_fog;
            default:
                return R.drawable.bg1;
        }
    }
}
