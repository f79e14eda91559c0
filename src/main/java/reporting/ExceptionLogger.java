/*
 * Process-wide logger for caught exceptions, created lazily on the first getInstance call.
 */
package reporting;

import android.content.Context;
import android.util.Log;

/**
 * Logs caught exceptions to the system log under the tag "ExceptionLogger", with where they were
 * caught as the message.
 */
public final class ExceptionLogger {
    private static ExceptionLogger instance = null;

    private ExceptionLogger() {
    }

    /**
     * Synchronized so that two threads' first calls cannot create two instances.
     */
    public static synchronized ExceptionLogger getInstance(Context context) {
        if (instance == null)
            instance = new ExceptionLogger();
        return instance;
    }

    public void logException(Throwable e, String where) {
        // Log.e writes the throwable's stack trace after the message.
        Log.e("ExceptionLogger", where, e);
    }
}
