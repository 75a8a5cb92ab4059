package net.telrerio.android.ui.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmUtils {

    /**
     * Schedules a one-shot wakeup alarm that fires AlarmReceiver.
     */
    public static void startAlarm(Context context, int timeInSeconds, int notificationType, String backendValue) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (backendValue != null && backendValue.length() > 0) {
            intent.putExtra(Constants.PLAY_EARN_APP_TITLE, backendValue);
        }
        // The notification type is the request code, so there is one alarm slot per type. The same
        // type matches the earlier PendingIntent, since extras are ignored in matching, and the
        // update flag gives it this call's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationType, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The multiplication happens in int before widening, so timeInSeconds must stay below
        // about 2,147,483 seconds.
        long subscribeTime = System.currentTimeMillis() + (timeInSeconds * 1000);
        if (am != null) {
            am.set(AlarmManager.RTC_WAKEUP, subscribeTime, pendingIntent);
        }

    }

    public static void startAlarm(Context context, int timeInSeconds, int notificationType) {

        startAlarm(context, timeInSeconds, notificationType, null);

    }

    public static void cancelAlarm(Context context, int notificationType) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matches by request code, component and flags only, so it cancels the alarm even though it
        // was set with extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, notificationType, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

    }
}
