/* Stand-in for the Swrve SDK (a marketing service, not served here): only the members the app calls. */
package com.swrve.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Gives the device a user id and keeps the events it is sent, in place of the Swrve service. */
public class SwrveSDK {
    private static String userId;
    private static final List<String> events = new ArrayList<>();
    private static final SwrveResourceManager resourceManager = new SwrveResourceManager();

    public static void createInstance(Application application, int appId, String apiKey) {
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }
    }

    public static String getUserId() {
        return userId;
    }

    public static void event(String name, Map<String, String> payload) {
        events.add(name);
    }

    public static SwrveResourceManager getResourceManager() {
        return resourceManager;
    }

    public static List<String> getEvents() {
        return events;
    }

    public static void onLowMemory() {
    }

    public static void onPause() {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Intent intent) {
    }
}
