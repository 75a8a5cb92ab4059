package net.telrerio.android.ui.dialogs;

class ABOPlayAndEarnAllSetDialog$1 implements Runnable {
    final ABOPlayAndEarnAllSetDialog dialog;
    
    ABOPlayAndEarnAllSetDialog$1(final ABOPlayAndEarnAllSetDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    @Override
    public void run() {
        // The listener runs first, then the dialog closes with state-loss dismissal, so this also
        // works after the host saved its state.
        ABOPlayAndEarnAllSetDialog.mListener.afterSecondListener();
        this.dialog.dismissAllowingStateLoss();
    }
}
