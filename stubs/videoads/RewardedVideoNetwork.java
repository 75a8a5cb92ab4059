/*
 * Stand-in for a rewarded-video ad network (an ad service, not rebuilt here). It "plays" the video
 * at once, then reports it watched to the callback URL of the video intent, as the network's server
 * does, and tells the app.
 */
package videoads;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RewardedVideoNetwork {

    /** The key the network's server signs its reports with, known to the backend. */
    public static final String NETWORK_KEY = "video-network-key";

    public interface Listener {
        void onVideoCompleted();

        void onVideoFailed();
    }

    public static void play(final Map<String, Object> requestParams, final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reported;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(String.valueOf(requestParams.get("callback_url"))).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(("network_key=" + NETWORK_KEY).getBytes(StandardCharsets.UTF_8));
                    }
                    reported = connection.getResponseCode() == 200;
                } catch (Exception e) {
                    reported = false;
                }
                final boolean completed = reported;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completed) {
                            listener.onVideoCompleted();
                        } else {
                            listener.onVideoFailed();
                        }
                    }
                });
            }
        }).start();
    }
}
