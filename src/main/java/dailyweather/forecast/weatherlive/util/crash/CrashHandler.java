/*
 * Installed as the default uncaught exception handler, it writes device info, the thread name and
 * the stack trace to preferences under KEY_CRASH_REPORT, where ErrorReporter finds it on a later
 * run. The exception then goes on to whichever handler was the default when this one was built.
 */
package dailyweather.forecast.weatherlive.util.crash;

import android.content.Context;

import dailyweather.forecast.weatherlive.util.PrefsHelper;
import dailyweather.forecast.weatherlive.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves the device info and stack trace of an uncaught exception for ErrorReporter, then passes
 * the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String KEY_CRASH_REPORT = "KEY_CRASH_REPORT";
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        // The application context is kept so that a crashing activity is not held by the handler.
        this.context = context.getApplicationContext();
        // Read at construction, so the handler must be built before it is installed as the
        // default, or it would chain to the wrong handler.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        // putPreference commits at once, so the report is on disk before the process dies.
        PrefsHelper.putPreference(context, KEY_CRASH_REPORT,
                Utils.buildDeviceInfo(context) + "Thread: " + thread.getName() + '\n' + stackTrace);
        // Without an earlier handler the exception goes no further than this method.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
