/* Stand-in for the Fyber SDK (an offer-wall ad service, not rebuilt here): only the members the app calls. */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** Answers a request with the intent of the stand-in's offer wall screen, carrying the parameters. */
public class OfferWallRequester {
    private final RequestCallback callback;
    private final Map<String, String> parameters = new HashMap<>();
    private boolean closeOnRedirect;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester addParameters(Map<String, String> extra) {
        parameters.putAll(extra);
        return this;
    }

    public OfferWallRequester closeOnRedirect(boolean close) {
        closeOnRedirect = close;
        return this;
    }

    public void request(Context context) {
        Intent intent = new Intent(context, OfferWallActivity.class);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            intent.putExtra(parameter.getKey(), parameter.getValue());
        }
        callback.onAdAvailable(intent.putExtra(OfferWallActivity.EXTRA_CLOSE_ON_REDIRECT, closeOnRedirect));
    }
}
