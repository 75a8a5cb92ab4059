/* Stand-in for the Swrve SDK's text helper. */
package com.swrve.sdk;

public class SwrveHelper {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
