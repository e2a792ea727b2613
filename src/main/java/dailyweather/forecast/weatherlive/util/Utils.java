/*
 * Static helpers for number parsing, date formatting, crash-handler setup, toasts and a device
 * report. formatDate relies on toLong, which turns empty or unparseable text into 0, so bad input
 * formats as the epoch start. buildDeviceInfo collects locale, package and Build fields into one
 * string with one field per line.
 */
package dailyweather.forecast.weatherlive.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import dailyweather.forecast.weatherlive.util.crash.CrashHandler;

import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint({"SimpleDateFormat", "InlinedApi", "DefaultLocale"})
public class Utils {

    public static long toLong(String val) {
        // An empty string returns 0 without parsing. A null val throws a NullPointerException
        // here, because this check runs before the try.
        if (val.equals("")) return 0;
        try {
            return Long.parseLong(val);
        } catch (Exception c) {
            // Any parse failure also yields 0, for example "12a" or a number beyond the long
            // range.
            return 0;
        }
    }

    public static String formatDate(Object val, String pattern) {
        long l = 0;
        try {
            // String.valueOf turns a null val into "null", which toLong cannot parse, so the date
            // falls back to 0 milliseconds. For example, 86400000 formats as one day after the
            // epoch in the default time zone.
            l = toLong(String.valueOf(val));
        } catch (Exception ignored) {
        }

        // SimpleDateFormat treats the boxed long as epoch milliseconds. An invalid pattern throws
        // IllegalArgumentException from the constructor, which nothing here catches.
        return new SimpleDateFormat(pattern).format(l);
    }

    // installs the app's handler for uncaught exceptions
    public static void installCrashHandler(Context context) {
        // Replaces the process-wide default handler, which covers every thread that has no handler
        // of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
    }


    // handy helper for making toasts
    public static void showToast(Context context, String s) {
        // Empty text shows nothing, and a null s throws here.
        if (s.isEmpty()) return;
        Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
        // Centres the toast both ways, then applies a vertical offset of 230 pixels.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 230);
        toast.show();
    }

    /**
     * Simple helper to build device information.
     *
     * @param context current context
     * @return info
     */
    public static String buildDeviceInfo(Context context) {

        StringBuilder sb = new StringBuilder();

        //Basic info
        sb.append("Locale: ");
        sb.append(Locale.getDefault());
        sb.append('\n');

        if (context != null) {
            try {
                // Flag 0 requests only basic package info. A lookup failure drops into the catch
                // below, which logs it and writes a fallback line.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sb.append("Package: ");
                sb.append(packageInfo.packageName);
                sb.append('\n');
                sb.append("Version: ");
                sb.append(packageInfo.versionName);
                sb.append('\n');
                sb.append("VersionCode: ");
                // versionName may be null, in which case StringBuilder appends the text "null".
                sb.append(packageInfo.versionCode);
                sb.append('\n');
            } catch (Exception e) {
                Logger.log("Error:\n" + e);
                if (context != null) {
                    sb.append("Could not get Version information for");
                    sb.append(context.getPackageName());
                    sb.append('\n');
                }
            }
        } else {
            // A null context still yields a report; only the package lines are replaced by this
            // marker.
            sb.append("Context == null\n");
        }

        //Android Phone Model & Android Version
        sb.append("Phone Model:");
        // Build.MODEL appears twice in the report, here and again under Model below.
        sb.append(Build.MODEL);
        sb.append('\n');

        sb.append("Android Version:");
        sb.append(Build.VERSION.RELEASE);
        sb.append('\n');

        sb.append("Board: ");
        sb.append(Build.BOARD);
        sb.append('\n');
        sb.append("Brand: ");
        sb.append(Build.BRAND);
        sb.append('\n');
        sb.append("Device: ");
        sb.append(Build.DEVICE);
        sb.append('\n');
        sb.append("Host: ");
        sb.append(Build.HOST);
        sb.append('\n');
        sb.append("ID: ");
        sb.append(Build.ID);
        sb.append('\n');
        sb.append("Model: ");
        sb.append(Build.MODEL);
        sb.append('\n');
        sb.append("Product:");
        sb.append(Build.PRODUCT);
        sb.append('\n');
        sb.append("Type: ");
        sb.append(Build.TYPE);
        sb.append('\n');

        return sb.toString();
    }

}
