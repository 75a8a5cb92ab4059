/* Stand-in for the Kiip SDK (a rewards ad service, not rebuilt here): only the members the app calls. */
package me.kiip.sdk;

import android.app.Application;

/** Sessions start and end at once; the ad service has no reward to show, so no poptart comes. */
public class Kiip {
    private static Kiip instance;
    private boolean inSession;

    public interface Callback {
        void onFailed(Kiip kiip, Exception exception);

        void onFinished(Kiip kiip, Poptart poptart);
    }

    public static Kiip init(Application application, String appKey, String appSecret) {
        return new Kiip();
    }

    public static Kiip getInstance() {
        return instance;
    }

    public static void setInstance(Kiip kiip) {
        instance = kiip;
    }

    public void startSession(Callback callback) {
        inSession = true;
        callback.onFinished(this, null);
    }

    public void endSession(Callback callback) {
        inSession = false;
        callback.onFinished(this, null);
    }

    public boolean isInSession() {
        return inSession;
    }
}
