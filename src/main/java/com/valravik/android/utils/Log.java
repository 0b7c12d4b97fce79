/*
 * Wraps android.util.Log under the tag "Pyze" with two pieces of process-wide static state.
 * enabled gates every call, and currentLogLevel decides whether d() prints; i() and the e()
 * overloads ignore the level. setEnabled and setLogLevel may be called in either order.
 */
package com.valravik.android.utils;

/**
 * The SDK's logger. "PyzelogLevelMinimal" shows info and errors, "PyzelogLevelDebug" debug
 * messages too. Nothing is shown until setEnabled(true).
 */
public class Log {

    private static final String TAG = "Pyze";
    private static final String LEVEL_MINIMAL = "PyzelogLevelMinimal";
    private static final String LEVEL_DEBUG = "PyzelogLevelDebug";

    private static boolean enabled = false;
    /**
     * Starts at the minimal level, so debug output needs both setEnabled(true) and setLogLevel
     * with the exact debug name. equals is case-sensitive, so a name that differs only in case
     * still maps to minimal.
     */
    private static String currentLogLevel = LEVEL_MINIMAL;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    /** Any name other than the debug level counts as the minimal level. */
    public static void setLogLevel(String logLevel) {
        currentLogLevel = LEVEL_DEBUG.equals(logLevel) ? LEVEL_DEBUG : LEVEL_MINIMAL;
    }

    public static String getCurrentLogLevel() {
        return currentLogLevel;
    }

    public static void i(String message) {
        if (enabled) {
            android.util.Log.i(TAG, message);
        }
    }

    public static void d(String message) {
        if (enabled && LEVEL_DEBUG.equals(currentLogLevel)) {
            android.util.Log.d(TAG, message);
        }
    }

    public static void e(String message) {
        if (enabled) {
            android.util.Log.e(TAG, message);
        }
    }

    public static void e(String message, Throwable throwable) {
        if (enabled) {
            android.util.Log.e(TAG, message, throwable);
        }
    }

    /**
     * The only method that logs under a caller-given tag instead of "Pyze"; it still obeys
     * enabled.
     */
    public static void e(String tag, String message) {
        if (enabled) {
            android.util.Log.e(tag, message);
        }
    }
}
