package net.telrerio.android.ui.dialogs;

import android.view.View;

class ABOPlayAndEarnStageLockedDialog$2 implements View.OnClickListener {
    final ABOPlayAndEarnStageLockedDialog dialog;
    
    ABOPlayAndEarnStageLockedDialog$2(final ABOPlayAndEarnStageLockedDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    public void onClick(final View view) {
        if (ABOPlayAndEarnStageLockedDialog.mainActivity != null) {
            // Without a mainActivity no article opens, but the dialog still closes and the
            // countdown is still stopped.
            ABOPlayAndEarnStageLockedDialog.mainActivity.showFAQ("https://help.example/hc/en-us/articles/115001964333");
        }
        this.dialog.dismiss();
        // the timer is cleared once it has finished
        if (this.dialog.timer != null) {
            this.dialog.timer.cancel();
        }
        // Cancelling stops further onTick text updates and the onFinish dismissal from reaching a
        // closed dialog.
        this.dialog.timer = null;
    }
}
