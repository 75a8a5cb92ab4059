package net.telrerio.android.ui.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.telrerio.android.R;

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

    /** The plain dialog card with a title and a message; its buttons show once they are given a label. */
    protected View inflateMessageDialog(LayoutInflater inflater, ViewGroup container, int title, int message) {
        defaultDialogSettings();
        View view = inflater.inflate(R.layout.dialog_play_and_earn, container, false);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
        return view;
    }

    protected void button(View dialogView, int id, int label, View.OnClickListener listener) {
        Button button = dialogView.findViewById(id);
        button.setText(label);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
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
