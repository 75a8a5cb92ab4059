/* Stand-in for the Facebook SDK 4.x (a sign-in service, not rebuilt here): only the members the app calls. */
package com.facebook;

public class GraphRequest {
    public static final String TAG = GraphRequest.class.getSimpleName();
}
