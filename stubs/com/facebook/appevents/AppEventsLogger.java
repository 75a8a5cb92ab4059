/* Stand-in for the Facebook SDK 4.x (a sign-in service, not rebuilt here): only the members the app calls. */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private static int activations;

    public static void activateApp(Application application) {
        activations++;
    }
}
