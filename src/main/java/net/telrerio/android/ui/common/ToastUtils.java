package net.telrerio.android.ui.common;

import android.app.Activity;
import android.widget.Toast;

import net.telrerio.android.R;
import net.telrerio.android.model.StatusStage;

/**
 * The Play & Earn toasts shown over the game being played.
 */
public class ToastUtils {

    /**
     * On the first start, what the pending stage asks for; otherwise the stage just completed and
     * its credits.
     */
    public static void showCustomToast(StatusStage statusStage, Activity activity, boolean isFirstTime) {
        if (activity == null || statusStage == null) {
            return;
        }
        String text;
        if (isFirstTime) {
            text = activity.getString(R.string.play_and_earn_toast_started, statusStage.getTitle(),
                    ABOTextUtils.secondsToString(activity, statusStage.getPendingStage().getSecondsToComplete()),
                    statusStage.getPendingStage().getCredits());
        } else {
            text = activity.getString(R.string.play_and_earn_toast_completed, statusStage.getLastCompletedStage().getStage(),
                    statusStage.getLastCompletedStage().getCredits());
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
