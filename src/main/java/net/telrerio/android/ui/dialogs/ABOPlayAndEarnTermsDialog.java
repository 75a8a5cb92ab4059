package net.telrerio.android.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.ui.base.ABOBaseDialog;
import net.telrerio.android.ui.common.Constants;

/**
 * Explains Play & Earn before its terms are shown.
 */
public class ABOPlayAndEarnTermsDialog extends ABOBaseDialog {

    static ItemClickListener mListener;
    Tracker mTracker;

    public interface ItemClickListener {
        void onNextClickListener();
    }

    public static ABOPlayAndEarnTermsDialog newInstance(ItemClickListener listener) {
        mListener = listener;
        return new ABOPlayAndEarnTermsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
        View view = inflateMessageDialog(inflater, container, R.string.play_and_earn_terms_title, R.string.play_and_earn_terms_message);
        button(view, R.id.dialog_positive, R.string.play_and_earn_read_terms, new View.OnClickListener() {
            public void onClick(final View view) {
                // mListener is static and read without a null check. It is notified before tracking and
                // before the dialog closes.
                ABOPlayAndEarnTermsDialog.mListener.onNextClickListener();
                if (ABOPlayAndEarnTermsDialog.this.mTracker != null) {
                    ABOPlayAndEarnTermsDialog.this.mTracker.send(new HitBuilders.EventBuilder(Constants.GA_PLAY_EARN_CATEGORY, "TermsDialog_ReadTermsOfUseClicked").build());
                }
                final HashMap<String, String> event = new HashMap<String, String>();
                // The read_terms key marks this click inside the P&E_terms event it shares with the other
                // terms buttons.
                event.put(Constants.SWRVE_KEY_READ_TERMS, "true");
                SwrveSDK.event(Constants.SWRVE_KEY_CATEGORY_PE_TERMS, event);
                ABOPlayAndEarnTermsDialog.this.dismiss();
            }
        });
        return view;
    }
}
