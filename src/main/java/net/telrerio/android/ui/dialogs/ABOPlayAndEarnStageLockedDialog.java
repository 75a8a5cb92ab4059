package net.telrerio.android.ui.dialogs;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.ui.base.ABOBaseDialog;
import net.telrerio.android.ui.common.StrikeUtils;

/**
 * A stage that is not unlocked yet: the countdown to it, the game to play meanwhile, and the help
 * article on stages.
 */
public class ABOPlayAndEarnStageLockedDialog extends ABOBaseDialog {

    static MainActivity mainActivity;
    static StatusStage statusStage;
    CountDownTimer timer;
    private TextView countdownText;

    public static ABOPlayAndEarnStageLockedDialog newInstance(StatusStage stage, MainActivity activity) {
        statusStage = stage;
        mainActivity = activity;
        return new ABOPlayAndEarnStageLockedDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessageDialog(inflater, container, R.string.play_and_earn_stage_locked_title, R.string.play_and_earn_stage_locked_message);
        countdownText = view.findViewById(R.id.dialog_countdown);
        countdownText.setVisibility(View.VISIBLE);
        button(view, R.id.dialog_positive, R.string.play_and_earn_play, new View.OnClickListener() {
            public void onClick(final View view) {
                // statusStage is static like mainActivity, so the stage started is whichever one was set
                // last.
                if (ABOPlayAndEarnStageLockedDialog.mainActivity != null) {
                    ABOPlayAndEarnStageLockedDialog.mainActivity.startApp(ABOPlayAndEarnStageLockedDialog.statusStage);
                }
                ABOPlayAndEarnStageLockedDialog.this.dismiss();
                // the timer is cleared once it has finished
                if (ABOPlayAndEarnStageLockedDialog.this.timer != null) {
                    ABOPlayAndEarnStageLockedDialog.this.timer.cancel();
                }
                // A null timer is the same state onFinish leaves, so later checks treat the countdown as
                // over.
                ABOPlayAndEarnStageLockedDialog.this.timer = null;
            }
        });
        button(view, R.id.dialog_negative, R.string.info, new View.OnClickListener() {
            public void onClick(final View view) {
                if (ABOPlayAndEarnStageLockedDialog.mainActivity != null) {
                    // Without a mainActivity no article opens, but the dialog still closes and the
                    // countdown is still stopped.
                    ABOPlayAndEarnStageLockedDialog.mainActivity.showFAQ("https://help.example/hc/en-us/articles/115001964333");
                }
                ABOPlayAndEarnStageLockedDialog.this.dismiss();
                // the timer is cleared once it has finished
                if (ABOPlayAndEarnStageLockedDialog.this.timer != null) {
                    ABOPlayAndEarnStageLockedDialog.this.timer.cancel();
                }
                // Cancelling stops further onTick text updates and the onFinish dismissal from reaching a
                // closed dialog.
                ABOPlayAndEarnStageLockedDialog.this.timer = null;
            }
        });
        updateText(statusStage.getPendingStage().secondsToUnlock());
        timer = new CountDownTimer(statusStage.getPendingStage().secondsToUnlock() * 1000L, 1000L) {
            public void onFinish() {
                ABOPlayAndEarnStageLockedDialog.this.timer = null;
                // The timer can outlive the dialog, so it dismisses only while the dialog is visible and
                // an activity is set.
                if (ABOPlayAndEarnStageLockedDialog.this.isVisible() && ABOPlayAndEarnStageLockedDialog.mainActivity != null) {
                    ABOPlayAndEarnStageLockedDialog.this.dismiss();
                }
            }

            public void onTick(final long millisUntilFinished) {
                // Remaining time is shown in whole seconds, truncated: 4999 ms shows 4.
                ABOPlayAndEarnStageLockedDialog.this.updateText((int) (millisUntilFinished / 1000L));
            }
        }.start();
        return view;
    }

    void updateText(int secondsLeft) {
        countdownText.setText(StrikeUtils.formatMilisecodsToTime(secondsLeft, true));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
