/*
 * Static logging helpers with the same tag and message arguments as android.util.Log. The flavor
 * is compared on every call, so callers still build their message strings even when nothing is
 * written.
 */
package net.telrerio.android.base;

import android.util.Log;

import net.telrerio.android.BuildConfig;

/**
 * Thin wrapper over android.util.Log. Each level writes only when the build flavor matches
 * STAGING, ignoring case; otherwise the call does nothing.
 */
public class ABOLog {

    private static final String STAGING = "staging";

    /**
     * All five levels repeat the same flavor guard before delegating, so a new level needs its own
     * copy of that check.
     */
    public static void i(String tag, String message) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING)) {
            Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING)) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING)) {
            Log.e(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING)) {
            Log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING)) {
            Log.w(tag, message);
        }
    }
}
