/*
 * Thin wrapper over android.util.Log that writes only when the build flavor is staging. In every
 * other flavor each method returns without logging, so callers can log freely without checking the
 * build themselves.
 */
package net.telrerio.android.ui.common;

import android.util.Log;

import net.telrerio.android.BuildConfig;

public class ABOLog {

    private static final String STAGING = "staging";

    public static void i(String tag, String msg) {
        // The comparison ignores case, so a flavor named Staging or STAGING also logs.
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING))
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING))
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING))
            Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING))
            Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (BuildConfig.FLAVOR.equalsIgnoreCase(STAGING))
            Log.w(tag, msg);
    }

}
