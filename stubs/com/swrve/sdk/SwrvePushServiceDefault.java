/* Stand-in for the Swrve SDK (a marketing service, not served here): only the members the app calls. */
package com.swrve.sdk;

import android.content.Context;

import java.util.Map;

/** Takes the pushes that Swrve sent, which carry its tracking key "_p"; others are left to the app. */
public class SwrvePushServiceDefault {
    public static final String SWRVE_TRACKING_KEY = "_p";

    public static boolean handle(Context context, Map<String, String> data) {
        if (data == null || data.get(SWRVE_TRACKING_KEY) == null) {
            return false;
        }
        SwrveSDK.event("Swrve.Messages.push-" + data.get(SWRVE_TRACKING_KEY) + ".engaged", data);
        return true;
    }
}
