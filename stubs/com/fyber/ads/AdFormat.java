/* Stand-in for the Fyber SDK (an offer-wall ad service, not rebuilt here): only the members the app calls. */
package com.fyber.ads;

public enum AdFormat {
    OFFER_WALL
}
