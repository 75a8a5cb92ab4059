/*
 * Receives Firebase push messages and token updates for the app. Each incoming payload goes to
 * Swrve first. When Swrve takes it, the tab and bonus code fields are copied into the app's shared
 * preferences for other screens to pick up. When Swrve declines it, a message that has a
 * notification part is shown as a local notification that opens SplashActivity. New tokens are
 * stored in the same preferences file together with the installed versionCode.
 */
package net.telrerio.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.swrve.sdk.SwrvePushServiceDefault;

import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.SplashActivity;
import net.telrerio.android.ui.common.Constants;

public class ABOFcmMessagingService extends FirebaseMessagingService {

    /**
     * Preference keys for the stored push token and for the versionCode it was saved with. The
     * token key is public, so other code can read it.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        if (message != null) {
            // Swrve gets the payload first. When it handles the push, only the tab and bonus code
            // are kept for the app to read; anything it declines is shown as the app's own
            // notification, when it carries one.
            if (SwrvePushServiceDefault.handle(this, message.getData())) {
                Map<String, String> data = message.getData();

                if (data != null) {
                    try {
                        SharedPreferences prefs = getSharedPreferences(
                                getString(R.string.shared_prefs), Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = prefs.edit();
                        // The tab value is saved under the bonus-value key. When the payload has
                        // no tab, PREF_NO_BONUS overwrites whatever an earlier push left there.
                        if (data.get(Constants.PUSH_PARAM_TAB) != null) {
                            editor.putString(Constants.PREF_PUSH_BONUS_VALUE, data.get(Constants.PUSH_PARAM_TAB));
                            editor.apply();
                        } else {
                            editor.putString(Constants.PREF_PUSH_BONUS_VALUE, Constants.PREF_NO_BONUS);
                            editor.apply();
                        }

                        // The mission id is written only when present, so a value saved by an
                        // earlier push otherwise stays in place.
                        if (data.get("bonus_code") != null) {
                            editor.putString(Constants.PREF_SPECIAL_MISSION_ID, data.get("bonus_code"));
                            editor.apply();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (message.getNotification() != null) {
                sendNotification(message);
            }

        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stores the refreshed token right away, replacing any earlier one under the same key.
        storeRegistrationId(token);
    }

    private void sendNotification(RemoteMessage message) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT make the tap intent usable once. CLEAR_TOP removes
        // activities above an existing SplashActivity in the task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // A missing body becomes an empty string, while the title is passed through as is and may
        // be null.
        String body = "";
        if (message.getNotification().getBody() != null) {
            body = message.getNotification().getBody();
        }

        String channelId = Constants.STANDARD_NOTIFICATION_CHANNEL;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.img_appbountylogo_splash)
                        .setContentTitle(message.getNotification().getTitle())
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves its importance as the user set it, so
            // repeating this for each notification is allowed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    Constants.STANDARD_NOTIFICATION_CHANNEL_TITLE,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getSharedPreferences(
                getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Reads this package's versionCode. A NameNotFoundException is rethrown unchecked, which stops
     * storeRegistrationId before anything is saved.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
