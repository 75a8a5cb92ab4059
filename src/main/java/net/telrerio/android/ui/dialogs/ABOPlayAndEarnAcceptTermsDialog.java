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
 * Asks the user to accept or decline the Play & Earn terms.
 */
public class ABOPlayAndEarnAcceptTermsDialog extends ABOBaseDialog {

    static TermsClickListener mClickListener;
    static Tracker mTracker;

    public interface TermsClickListener {
        void onAcceptClickListener();

        void onDeclineClickListener();
    }

    public static ABOPlayAndEarnAcceptTermsDialog newInstance(TermsClickListener listener) {
        mClickListener = listener;
        return new ABOPlayAndEarnAcceptTermsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
        View view = inflateMessageDialog(inflater, container, R.string.play_and_earn_terms_title, R.string.play_and_earn_accept_terms_message);
        button(view, R.id.dialog_positive, R.string.accept, new View.OnClickListener() {
            public void onClick(final View view) {
                // mClickListener is static and read without a null check, so it must be set before the
                // button can be clicked.
                ABOPlayAndEarnAcceptTermsDialog.mClickListener.onAcceptClickListener();
                if (ABOPlayAndEarnAcceptTermsDialog.mTracker != null) {
                    ABOPlayAndEarnAcceptTermsDialog.mTracker.send(new HitBuilders.EventBuilder(Constants.GA_PLAY_EARN_CATEGORY, "TermsInterstitial_AcceptClicked").build());
                }
                // Accept and decline both send the P&E_terms event to Swrve; only the key accepted_clicks
                // marks this one.
                final HashMap<String, String> event = new HashMap<String, String>();
                event.put(Constants.SWRVE_KEY_ACCEPTED_CLIC, "true");
                SwrveSDK.event(Constants.SWRVE_KEY_CATEGORY_PE_TERMS, event);
                ABOPlayAndEarnAcceptTermsDialog.this.dismiss();
            }
        });
        button(view, R.id.dialog_negative, R.string.decline, new View.OnClickListener() {
            public void onClick(final View view) {
                // mClickListener is static and read without a null check, so it must be set before the
                // button can be clicked.
                ABOPlayAndEarnAcceptTermsDialog.mClickListener.onDeclineClickListener();
                if (ABOPlayAndEarnAcceptTermsDialog.mTracker != null) {
                    ABOPlayAndEarnAcceptTermsDialog.mTracker.send(new HitBuilders.EventBuilder(Constants.GA_PLAY_EARN_CATEGORY, "TermsInterstitial_DeclineClicked").build());
                }
                // Accept and decline both send the P&E_terms event to Swrve; only the key declined_clicks
                // marks this one.
                final HashMap<String, String> event = new HashMap<String, String>();
                event.put(Constants.SWRVE_KEY_DECLINE, "true");
                SwrveSDK.event(Constants.SWRVE_KEY_CATEGORY_PE_TERMS, event);
                ABOPlayAndEarnAcceptTermsDialog.this.dismiss();
            }
        });
        return view;
    }
}
