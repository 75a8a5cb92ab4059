package net.telrerio.android.ui.dialogs;

import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;

class ABOPlayAndEarnAcceptTermsDialog$1 implements View.OnClickListener {
    final ABOPlayAndEarnAcceptTermsDialog dialog;
    
    ABOPlayAndEarnAcceptTermsDialog$1(final ABOPlayAndEarnAcceptTermsDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    public void onClick(final View view) {
        // mClickListener is static and read without a null check, so it must be set before the
        // button can be clicked.
        ABOPlayAndEarnAcceptTermsDialog.mClickListener.onAcceptClickListener();
        if (ABOPlayAndEarnAcceptTermsDialog.mTracker != null) {
            ABOPlayAndEarnAcceptTermsDialog.mTracker.send(new HitBuilders.EventBuilder("Play&Earn", "TermsInterstitial_AcceptClicked").build());
        }
        // Accept and decline both send the P&E_terms event to Swrve; only the key accepted_clicks
        // marks this one.
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("accepted_clicks", "true");
        SwrveSDK.event("P&E_terms", hashMap);
        this.dialog.dismiss();
    }
}
