/* Stand-in for the New Relic agent (instrumentation, not served here): passes straight through to the instrumented call. */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

public class JSONObjectInstrumentation {
    public static String toString(JSONObject object) {
        return object.toString();
    }
}
