package net.telrerio.android.ui.dialogs;

import android.view.View;

class ABOPlayAndEarnDontForgetDialog$1 implements View.OnClickListener {
    final ABOPlayAndEarnDontForgetDialog dialog;
    
    ABOPlayAndEarnDontForgetDialog$1(final ABOPlayAndEarnDontForgetDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    public void onClick(final View view) {
        // mClickListener is static and has no null check, so it must be set before the dialog is
        // shown. It is notified before the dialog closes.
        ABOPlayAndEarnDontForgetDialog.mClickListener.onGotItClickListener();
        this.dialog.dismiss();
    }
}
