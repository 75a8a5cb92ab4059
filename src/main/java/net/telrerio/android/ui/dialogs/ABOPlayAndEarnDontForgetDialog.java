package net.telrerio.android.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.telrerio.android.R;
import net.telrerio.android.ui.base.ABOBaseDialog;

/**
 * Reminds the user to come back and play the installed game to earn its stages.
 */
public class ABOPlayAndEarnDontForgetDialog extends ABOBaseDialog {

    static DontForgetListener mClickListener;

    public interface DontForgetListener {
        void onGotItClickListener();
    }

    public static ABOPlayAndEarnDontForgetDialog newInstance(DontForgetListener listener) {
        mClickListener = listener;
        return new ABOPlayAndEarnDontForgetDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessageDialog(inflater, container, R.string.play_and_earn_dont_forget_title, R.string.play_and_earn_dont_forget_message);
        button(view, R.id.dialog_positive, R.string.got_it, new View.OnClickListener() {
            public void onClick(final View view) {
                // mClickListener is static and has no null check, so it must be set before the dialog is
                // shown. It is notified before the dialog closes.
                ABOPlayAndEarnDontForgetDialog.mClickListener.onGotItClickListener();
                ABOPlayAndEarnDontForgetDialog.this.dismiss();
            }
        });
        return view;
    }
}
