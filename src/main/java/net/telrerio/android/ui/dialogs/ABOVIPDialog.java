package net.telrerio.android.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.telrerio.android.R;

/**
 * Tells the user that the cash-out limit is reached and that VIP users may cash out more.
 */
public class ABOVIPDialog extends DialogFragment {

    public static ABOVIPDialog newInstance() {
        return new ABOVIPDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.vip_title)
                .setMessage(R.string.vip_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
