package net.telrerio.android.ui.dialogs;

import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;

class ABOPlayAndEarnTermsDialog$1 implements View.OnClickListener {
    final ABOPlayAndEarnTermsDialog dialog;
    
    ABOPlayAndEarnTermsDialog$1(final ABOPlayAndEarnTermsDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    public void onClick(final View view) {
        // mListener is static and read without a null check. It is notified before tracking and
        // before the dialog closes.
        ABOPlayAndEarnTermsDialog.mListener.onNextClickListener();
        if (this.dialog.mTracker != null) {
            this.dialog.mTracker.send(new HitBuilders.EventBuilder("Play&Earn", "TermsDialog_ReadTermsOfUseClicked").build());
        }
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        // The read_terms key marks this click inside the P&E_terms event it shares with the other
        // terms buttons.
        hashMap.put("read_terms", "true");
        SwrveSDK.event("P&E_terms", hashMap);
        this.dialog.dismiss();
    }
}
