package net.telrerio.android.ui.dialogs;

import android.view.View;

class ABOPlayAndEarnStageLockedDialog$1 implements View.OnClickListener {
    final ABOPlayAndEarnStageLockedDialog dialog;
    
    ABOPlayAndEarnStageLockedDialog$1(final ABOPlayAndEarnStageLockedDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    public void onClick(final View view) {
        // statusStage is static like mainActivity, so the stage started is whichever one was set
        // last.
        if (ABOPlayAndEarnStageLockedDialog.mainActivity != null) {
            ABOPlayAndEarnStageLockedDialog.mainActivity.startApp(ABOPlayAndEarnStageLockedDialog.statusStage);
        }
        this.dialog.dismiss();
        // the timer is cleared once it has finished
        if (this.dialog.timer != null) {
            this.dialog.timer.cancel();
        }
        // A null timer is the same state onFinish leaves, so later checks treat the countdown as
        // over.
        this.dialog.timer = null;
    }
}
