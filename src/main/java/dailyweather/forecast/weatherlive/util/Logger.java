package dailyweather.forecast.weatherlive.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers that prefix each message with the calling class, line and method.
 */
public class Logger {

    //if you want to disable logs, switch this boolean
    public static boolean enabled = true;

    /*logs an exception together with the calling class, line and method*/
    public static void logException(Exception e) {
        // Null input or disabled logging returns before any stack walk.
        if (e == null || !enabled) return;

        // write the stack trace to a string
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();

        // Frame 3 is taken as the direct caller, so calling through another helper would shift it
        // by one frame.
        String classTag = Thread.currentThread().getStackTrace()[3].getClassName();
        // Strips the package, turning "a.b.Foo" into "Foo". With no dot, lastIndexOf gives -1 and
        // the whole name stays.
        classTag = classTag.substring(classTag.lastIndexOf(".") + 1);

        // Inner and anonymous classes are logged under their outer class, so "Foo$1" becomes
        // "Foo".
        if (classTag.contains("$"))
            classTag = classTag.substring(0, classTag.lastIndexOf("$"));

        String number = ":" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") ";
        String method = "[" + Thread.currentThread().getStackTrace()[3].getMethodName() + "]";

        // Always logged at error level under the tag DebugLog, whatever the content.
        Log.e("DebugLog", "at (" + classTag +  ".java" + number + method + exceptionAsString);
    }

    // logs any object together with the calling class, line and method
    public static void log(Object o) {
        if (o == null || !enabled) return;
        String exceptionAsString = String.valueOf(o);

        String classTag = Thread.currentThread().getStackTrace()[3].getClassName();
        classTag = classTag.substring(classTag.lastIndexOf(".") + 1);

        if (classTag.contains("$"))
            classTag = classTag.substring(0, classTag.lastIndexOf("$"));

        String number = ":" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") ";
        String method = "[" + Thread.currentThread().getStackTrace()[3].getMethodName() + "]";

        Log.e("DebugLog", "at (" + classTag +  ".java" + number + method + exceptionAsString);
    }
}
