// Stand-in for the Yahoo Mobile SDK logger (not served): android.util.Log behind a level filter.
package com.yahoo.ads;

import android.util.Log;

public final class Logger {
    private static volatile int logLevel = Log.INFO;
    private final String tag;

    private Logger(final String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(final Class<?> cls) {
        return new Logger("YAS-" + cls.getSimpleName());
    }

    public static boolean isLoggable(final int level) {
        return level >= logLevel;
    }

    public static void setLogLevel(final int level) {
        logLevel = level;
    }

    public void verbose(final String message) {
        if (isLoggable(Log.VERBOSE)) Log.v(tag, message);
    }

    public void debug(final String message) {
        if (isLoggable(Log.DEBUG)) Log.d(tag, message);
    }

    public void info(final String message) {
        if (isLoggable(Log.INFO)) Log.i(tag, message);
    }

    public void warn(final String message) {
        if (isLoggable(Log.WARN)) Log.w(tag, message);
    }

    public void error(final String message) {
        Log.e(tag, message);
    }

    public void error(final String message, final Throwable t) {
        Log.e(tag, message, t);
    }
}
