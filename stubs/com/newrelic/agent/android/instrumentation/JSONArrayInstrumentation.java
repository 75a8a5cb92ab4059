/* Stand-in for the New Relic agent (instrumentation, not served here): passes straight through to the instrumented call. */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;

public class JSONArrayInstrumentation {
    public static String toString(JSONArray array) {
        return array.toString();
    }
}
