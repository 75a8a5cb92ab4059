/* Stand-in for the New Relic agent (instrumentation, not served here): passes straight through to the instrumented call. */
package com.newrelic.agent.android.instrumentation;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonInstrumentation {
    public static <T> T fromJson(Gson gson, String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(Gson gson, String json, Type type) {
        return gson.fromJson(json, type);
    }
}
