/*
 * Turns an alarm broadcast into a status-bar notification. The play-and-earn title extra chooses
 * the type: when present, the notification announces that app; when absent, it is a gift reminder
 * whose text depends on the stored gift day. setupNotification picks the text and stores a builder
 * in a field, and sendNotification must run after it, since it reads that builder to add the tap
 * intent and channel and post the result. The type value doubles as the notification id, so a
 * newer notification of a type replaces the older one.
 */
package net.telrerio.android.ui.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import net.telrerio.android.MainActivity;
import net.telrerio.android.R;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * These values also serve as the tap intent's request code and the notification id, so they
     * must stay distinct.
     */
    public static final int NOTIFICATION_TYPE_GIFT = 1;
    public static final int NOTIFICATION_TYPE_PE_ALARM = 2;

    private NotificationManager notificationManager;
    /**
     * Set in setupNotification and read in sendNotification, so the two must run in that order
     * within one onReceive.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent, or one without the title extra, is treated as a gift reminder.
        String appTitle = intent != null ? intent.getStringExtra(Constants.PLAY_EARN_APP_TITLE) : null;
        if (appTitle != null) {

            setupNotification(context, NOTIFICATION_TYPE_PE_ALARM, appTitle);

        } else {

            setupNotification(context, NOTIFICATION_TYPE_GIFT, null);

        }

    }

    private void setupNotification(Context context, int type, String backendValue) {

        String notificationTitle = "";
        String notificationText = "";

        // Any other type leaves both strings empty. Only the two constants are passed here.
        switch (type) {
            case NOTIFICATION_TYPE_GIFT: {

                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
                // If the preference was never stored, the gift day is 0.
                int daily = sharedPreferences.getInt(Constants.PREF_GIFT_DAY, 0);

                notificationTitle = StrikeUtils.getNotificationTitle(context, daily);
                notificationText = StrikeUtils.getNotificationText(context, daily);

                break;
            }
            case NOTIFICATION_TYPE_PE_ALARM: {

                notificationTitle = context.getString(R.string.play_and_earn_alarm_title);
                // The play-and-earn app title fills the format argument of the alarm text.
                notificationText = context.getString(R.string.play_and_earn_alarm_text, backendValue);

                break;
            }
        }

        try {

            // The large icon is decoded through New Relic's instrumented BitmapFactory wrapper.
            Bitmap icon = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.app_icon_blue);
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.logo_white_small)
                    .setColor(ContextCompat.getColor(context, R.color.color_primary))
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));

            // Posting happens inside the try, so any exception while building or sending is
            // printed and no notification appears.
            sendNotification(context, type);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    private void sendNotification(Context context, int type) {

        Intent mainIntent = new Intent(context, MainActivity.class);
        if (type == NOTIFICATION_TYPE_GIFT) {
            // Only gift notifications carry this extra set to true in the intent that opens
            // MainActivity.
            mainIntent.putExtra(Constants.NOTIFICATION_GIFT_AVAILABLE, true);
        }

        // The type is the request code, so each type keeps its own tap intent. With
        // FLAG_UPDATE_CURRENT, the newest notification of a type replaces that type's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, type, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only in a channel.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not duplicate it, so this runs safely on
            // every notification.
            notificationManager.createNotificationChannel(new NotificationChannel(Constants.STANDARD_NOTIFICATION_CHANNEL,
                    context.getString(R.string.standard_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            notificationBuilder.setChannelId(Constants.STANDARD_NOTIFICATION_CHANNEL);
        }

        // The notification is built after the channel id is set, so on Android 8 and later it is
        // posted to that channel.
        Notification notification = notificationBuilder.build();
        // Autocancel
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Ring
        notification.defaults |= Notification.DEFAULT_SOUND;

        if (notificationManager != null) {
            // Posting with the same id replaces a notification of that type that is still shown.
            notificationManager.notify(type, notification);
        }

    }

}
