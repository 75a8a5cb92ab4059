/* Stand-in for the Swrve SDK (a marketing service, not served here): only the members the app calls. */
package com.swrve.sdk;

import java.util.HashMap;
import java.util.Map;

/** The resources of the user's Swrve campaigns, by id; the stand-in has no campaign, so it holds none. */
public class SwrveResourceManager {
    private final Map<String, SwrveResource> resources = new HashMap<>();

    public Map<String, SwrveResource> getResources() {
        return resources;
    }
}
