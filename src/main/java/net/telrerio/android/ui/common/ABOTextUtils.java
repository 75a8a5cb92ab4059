/*
 * Formats a number of seconds into readable duration strings using the localized unit strings, and
 * strips a URL's scheme and slashes. The two duration methods split the total in different ways:
 * one into minutes and seconds only, the other also into hours.
 */
package net.telrerio.android.ui.common;

import android.content.Context;

import net.telrerio.android.R;

public class ABOTextUtils {

    public static String secondsToString(Context context, int seconds) {

        StringBuilder sb = new StringBuilder();

        // Minutes are not wrapped into hours, so 3725 gives 62 minutes and 5 seconds. With no
        // whole minutes the result starts with the space: 45 gives " 45" plus the seconds text,
        // and 0 gives an empty string.
        int sec = seconds % 60;
        int min = seconds / 60;

        if (min > 0) {
            sb.append(min).append(context.getResources().getString(R.string.minutes));
        }

        if (sec > 0) {
            sb.append(" ").append(sec).append(context.getResources().getString(R.string.seconds));
        }

        return sb.toString();

    }

    public static String secondsToHoursString(Context context, int seconds) {

        if (context == null) {

            return "";

        } else {

            int sec = seconds % 60;
            int min = seconds / 60;
            int hour = min / 60;
            // For example, 3725 gives sec 5, min 62 and then hour 1, min 2. The hour branch always
            // prints all three parts, so 3600 shows 0 minutes and 0 seconds. Under one minute only
            // the seconds appear.
            min = min % 60;

            return hour > 0 ? hour + context.getString(R.string.hours) + " " + min +
                    context.getString(R.string.minutes) + " " + sec + context.getString(R.string.seconds) :
                    (min > 0 ? min + context.getString(R.string.minutes) + " " + sec +
                            context.getString(R.string.seconds) : seconds + context.getString(R.string.seconds));
        }

    }

    public static String removeHttps(String imageUrl) {

        return imageUrl.replace("https://", "").replace("/", "");

    }
}
