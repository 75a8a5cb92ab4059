package net.telrerio.android.ui.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.telrerio.android.R;
import net.telrerio.android.ui.base.ABOBaseDialog;

/**
 * Tells the user that Play & Earn is set up, and closes itself after a moment.
 */
public class ABOPlayAndEarnAllSetDialog extends ABOBaseDialog {

    private static final long SHOWN_MILLIS = 2000L;
    static AllSetListener mListener;

    public interface AllSetListener {
        void afterSecondListener();
    }

    public static ABOPlayAndEarnAllSetDialog newInstance(AllSetListener listener) {
        mListener = listener;
        return new ABOPlayAndEarnAllSetDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessageDialog(inflater, container, R.string.play_and_earn_all_set_title, R.string.play_and_earn_all_set_message);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener runs first, then the dialog closes with state-loss dismissal, so this also
                // works after the host saved its state.
                ABOPlayAndEarnAllSetDialog.mListener.afterSecondListener();
                ABOPlayAndEarnAllSetDialog.this.dismissAllowingStateLoss();
            }
        }, SHOWN_MILLIS);
        return view;
    }
}
