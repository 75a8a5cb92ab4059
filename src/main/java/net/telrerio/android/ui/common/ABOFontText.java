/*
 * Static helpers that set a TextView's typeface. Two of them load Roboto font files from the app's
 * assets; the third resets the view to the platform default.
 */
package net.telrerio.android.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class ABOFontText {

    public static void setRobotoLight(TextView tv, Context context) {
        // Each call loads a fresh Typeface from the asset file. Nothing is cached between calls.
        Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        tv.setTypeface(typefaceLight);
    }

    public static void setRobotoMedium(TextView tvTitle, Context mContext) {
        Typeface typefaceMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/roboto_medium.ttf");
        tvTitle.setTypeface(typefaceMedium);
    }

    public static void setRoboto(TextView welcome, Context mContext) {
        // A null typeface with NORMAL gives the default family in normal style. The context
        // argument is not used.
        welcome.setTypeface(null, Typeface.NORMAL);
    }
}
