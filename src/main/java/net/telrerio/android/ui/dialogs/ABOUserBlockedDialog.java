/*
 * Shows a plain alert saying the account is blocked; its OK button has no listener and only closes
 * the alert.
 */
package net.telrerio.android.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.telrerio.android.R;

/**
 * Tells the user that the account is blocked.
 */
public class ABOUserBlockedDialog extends DialogFragment {

    public static ABOUserBlockedDialog newInstance() {
        return new ABOUserBlockedDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the no-connection alert, this one stays cancelable, so back or an outside tap
        // also closes it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.user_blocked_title)
                .setMessage(R.string.user_blocked_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
