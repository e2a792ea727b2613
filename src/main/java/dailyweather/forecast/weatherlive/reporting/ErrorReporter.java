/*
 * Reads the crash text saved by CrashHandler, writes it to Logger and then clears it, so each
 * crash is logged once; an empty text means nothing was saved.
 */
package dailyweather.forecast.weatherlive.reporting;

import android.content.Context;

import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.util.PrefsHelper;
import dailyweather.forecast.weatherlive.util.crash.CrashHandler;

/**
 * Reports the crash that CrashHandler saved in an earlier run, once.
 */
public class ErrorReporter {

    public static void report(Context context) {
        String report = PrefsHelper.getPreference(context, CrashHandler.KEY_CRASH_REPORT, "");
        if (report.isEmpty()) {
            return;
        }
        Logger.log("Crash report:\n" + report);
        // Cleared only after logging, so a failure while logging keeps the report for the next
        // run.
        PrefsHelper.putPreference(context, CrashHandler.KEY_CRASH_REPORT, "");
    }
}
