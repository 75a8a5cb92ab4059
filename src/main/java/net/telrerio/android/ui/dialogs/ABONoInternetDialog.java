/*
 * Shows an alert about a lost connection whose only button, Retry, checks the host activity's
 * network state. When the network is back it calls retryConnection, and otherwise showNoInternet.
 * The host must be an ABOBaseActivity, since the click handler casts to it.
 */
package net.telrerio.android.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.telrerio.android.R;
import net.telrerio.android.ui.base.ABOBaseActivity;

/**
 * Tells the user that there is no connection. Retry signs in again once the network is back, and
 * shows this dialog again while it is not.
 */
public class ABONoInternetDialog extends DialogFragment {

    public static ABONoInternetDialog newInstance() {
        return new ABONoInternetDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside taps cannot close it, so Retry is the only way out.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.no_internet_title)
                .setMessage(R.string.no_internet_message)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ABOBaseActivity activity = (ABOBaseActivity) getActivity();
                        if (activity.isNetworkAvailable()) {
                            activity.retryConnection();
                        } else {
                            // The alert closes on its button click, so this call is what brings a
                            // prompt back while still offline.
                            activity.showNoInternet();
                        }
                    }
                })
                .create();
    }
}
