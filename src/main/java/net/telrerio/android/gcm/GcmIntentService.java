package net.telrerio.android.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.net.managers.ABOEventsManager;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main class which handles the invocations by the GcmBroadcastReceiver class
 * onReceive() method
 */
public class GcmIntentService extends IntentService {

    /**
     * Every push reuses this fixed id, so a new notification replaces the one still shown instead
     * of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCMIntentService";
    private static final String PUSH_NOTIF_ID = "push_notification_id";
    private NotificationManager mNotificationManager;
    private ABOEventsManager eventsManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Handles an incoming GCM intent on the service's worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        //  obtain the message type
        String messageType = gcm.getMessageType(intent);

        // Missing or empty extras skip all handling, but the wake lock below is still released.
        if (null != extras && !extras.isEmpty()) {  // has effect of unparcelling Bundle
        /*
         * Filter messages based on message type. Since it is likely that GCM will be extended in the future with new message types, just ignore
         * any message types you're not interested in, or that you don't recognize.
         */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                ABOLog.e(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                ABOLog.e(TAG, "Deleted messages on server: "
                        + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // pnId is null when the push lacks the key; it is passed on unchanged to both the
                // notification and the event.
                String pnId = extras.getString(PUSH_NOTIF_ID);
                sendNotification(extras.getString("alert"), pnId);
                ABOLog.i(TAG, "Extras: " + extras.toString());

                // The receipt event is posted only after the notification has been shown.
                pushNotificationEvent(pnId);
            }
        }

        // Release the wake lock provided by the GcmBroadcastReceiver class onReceive()
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Receipt is reported only while an app user exists; otherwise nothing is sent.
     */
    private void pushNotificationEvent(String pnId) {
        if (null != DroidBountyApplication.getAppUser()) {
            // Build the event json
            JSONObject event = new JSONObject();
            JSONObject attribs = new JSONObject();
            try {
                attribs.put(PUSH_NOTIF_ID, pnId);
                event.put("name", "push_notification_received");
                event.put("attributes", attribs);
            } catch (JSONException je) {
                // The error is only logged; the possibly incomplete event is still posted.
                ABOLog.e(TAG, "JSON Error");
            }
            // Instantiate the events manager and send result
            eventsManager = ABOEventsManager.getInstance(this);
            eventsManager.postEvents(JSONObjectInstrumentation.toString(event));
        }
    }

    /**
     * Shows the push notification
     *
     * @param msg  text of the notification
     * @param pnId push notification id passed on to the main activity
     */
    private void sendNotification(String msg, String pnId) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(PUSH_NOTIF_ID, pnId);
        // PendingIntents are matched by action but not by extras, so using pnId as the action
        // gives each push its own PendingIntent. Without it, request code 0 and
        // FLAG_UPDATE_CURRENT would make all notifications share one intent carrying the latest
        // id.
        notificationIntent.setAction(pnId);
        // If MainActivity is already on top, it receives the intent through onNewIntent instead of
        // a new instance being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon_blue)
                        .setContentTitle("TelreRio")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        // The notification is dismissed when tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
