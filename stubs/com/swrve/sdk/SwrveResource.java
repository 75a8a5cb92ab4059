/* Stand-in for the Swrve SDK (a marketing service, not served here): only the members the app calls. */
package com.swrve.sdk;

import java.util.Map;

/** A resource of the Swrve campaign, as named attributes. */
public class SwrveResource {
    private final Map<String, String> attributes;

    public SwrveResource(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getAttributeAsString(String name, String defaultValue) {
        return attributes.containsKey(name) ? attributes.get(name) : defaultValue;
    }
}
