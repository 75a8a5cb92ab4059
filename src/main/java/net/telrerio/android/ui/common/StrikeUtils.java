/*
 * Formats second counts as zero-padded clock text, converts seconds to whole minutes, and picks
 * localized notification titles and bodies for a day number from 1 to 7. The last day's body is
 * filled with a single emoji built from a code point.
 */
package net.telrerio.android.ui.common;

import android.content.Context;

import net.telrerio.android.R;

public class StrikeUtils {

    /**
     * The argument is in seconds. 3725 gives 01:02:05, or 02:05 without hours, since minutes wrap
     * at 60 and the hour is dropped. Hours wrap at 24, so 90000 seconds (25 h) shows 01:00:00.
     */
    public static String formatMilisecodsToTime(long seconds, boolean showHours) {

        int secondsRemainder = (int) seconds % 60;
        int minutes = (int) ((seconds / 60) % 60);
        int hours = (int) ((seconds / 3600) % 24);

        String hoursFormated;
        String minutesFormated;
        String secondsFormated;

        if (hours < 10) {
            hoursFormated = "0" + hours;
        } else {
            hoursFormated = String.valueOf(hours);
        }

        if (minutes < 10) {
            minutesFormated = "0" + minutes;
        } else {
            minutesFormated = String.valueOf(minutes);
        }

        if (secondsRemainder < 10) {
            secondsFormated = "0" + secondsRemainder;
        } else {
            secondsFormated = String.valueOf(secondsRemainder);
        }

        if (showHours) {
            return hoursFormated + ":" + minutesFormated + ":" + secondsFormated;
        } else {
            return minutesFormated + ":" + secondsFormated;
        }

    }

    /**
     * Integer division truncates, so 119 seconds gives 1.
     */
    public static int getMinutes(int seconds) {
        int minutes = seconds / 60;
        return minutes;
    }

    /**
     * Days 1 and 2, and any value outside 1 to 7, all return the day-two title; days 3 to 7 each
     * have their own.
     */
    public static String getNotificationTitle(Context context, int currentDay) {
        String title;
        switch (currentDay) {
            case Constants.DAY_1:
                title = context.getString(R.string.notification_title_day2);
                break;
            case Constants.DAY_2:
                title = context.getString(R.string.notification_title_day2);
                break;
            case Constants.DAY_3:
                title = context.getString(R.string.notification_title_day3);
                break;
            case Constants.DAY_4:
                title = context.getString(R.string.notification_title_day4);
                break;
            case Constants.DAY_5:
                title = context.getString(R.string.notification_title_day5);
                break;
            case Constants.DAY_6:
                title = context.getString(R.string.notification_title_day6);
                break;
            case Constants.DAY_7:
                title = context.getString(R.string.notification_title_day7);
                break;
            default:
                title = context.getString(R.string.notification_title_day2);
                break;

        }
        return title;
    }

    /**
     * Uses the same day mapping as the title lookup, so each day's title and body stay paired.
     */
    public static String getNotificationText(Context context, int currentDay) {
        String body;
        switch (currentDay) {
            case Constants.DAY_1:
                body = context.getString(R.string.notification_text_day2);
                break;
            case Constants.DAY_2:
                body = context.getString(R.string.notification_text_day2);
                break;
            case Constants.DAY_3:
                body = context.getString(R.string.notification_text_day3);
                break;
            case Constants.DAY_4:
                body = context.getString(R.string.notification_text_day4);
                break;
            case Constants.DAY_5:
                body = context.getString(R.string.notification_text_day5);
                break;
            case Constants.DAY_6:
                body = context.getString(R.string.notification_text_day6);
                break;
            case Constants.DAY_7:
                // The code point is above 0xFFFF, so toChars yields a two-char surrogate pair, and
                // the resulting string fills the day-seven body's format argument.
                String fist = getEmijoByUnicode(0x1F44A);
                body = context.getString(R.string.notification_text_day7, fist);
                break;
            default:
                body = context.getString(R.string.notification_text_day2);
                break;

        }
        return body;
    }

    public static String getEmijoByUnicode(int unicode){
        // An invalid code point makes Character.toChars throw IllegalArgumentException.
        return new String(Character.toChars(unicode));
    }

}
