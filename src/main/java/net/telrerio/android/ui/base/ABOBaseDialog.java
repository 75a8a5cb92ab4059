package net.telrerio.android.ui.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of the app's full-screen dialogs, which draw their own frame over a transparent window.
 */
public class ABOBaseDialog extends DialogFragment {

    /** Call from onCreateView: no title, a transparent window that fills the screen. */
    protected void defaultDialogSettings() {
        Window window = getDialog().getWindow();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void closeDialog() {
        dismissAllowingStateLoss();
    }

    protected int statusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    protected int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }
}
