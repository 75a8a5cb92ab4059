/* Stand-in for the Fyber SDK (an offer-wall ad service, not rebuilt here): only the members the app calls. */
package com.fyber.requesters;

public class RequestError {
    private final String description;

    public RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
