package net.telrerio.android.ui.dialogs;

import android.os.CountDownTimer;

class ABOPlayAndEarnStageLockedDialog$3 extends CountDownTimer {
    final ABOPlayAndEarnStageLockedDialog dialog;
    
    ABOPlayAndEarnStageLockedDialog$3(final ABOPlayAndEarnStageLockedDialog dialog, final long n, final long n2) {
        super(n, n2);
        this.dialog = dialog;
    }
    
    public void onFinish() {
        this.dialog.timer = null;
        // The timer can outlive the dialog, so it dismisses only while the dialog is visible and
        // an activity is set.
        if (this.dialog.isVisible() && ABOPlayAndEarnStageLockedDialog.mainActivity != null) {
            this.dialog.dismiss();
        }
    }
    
    public void onTick(final long n) {
        // Remaining time is shown in whole seconds, truncated: 4999 ms shows 4.
        this.dialog.updateText((int)(n / 1000L));
    }
}
