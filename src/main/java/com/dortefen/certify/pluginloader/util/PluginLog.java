/*
 * Thin wrappers over android.util.Log at the debug, info, warn and error levels. Only warn runs
 * its message through String.format, so a literal % in a warn message must be written as %%.
 */
package com.dortefen.certify.pluginloader.util;

import android.util.Log;

public final class PluginLog {

    private PluginLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
