/*
 * Shows a bottom-anchored prompt whose tap targets close it; the shamrock area also notifies a
 * listener that newInstance stores in a static field. onCreateView bumps a shared-preferences
 * counter of how often the prompt was built and creates, but does not start, a five-second timer.
 * onStart starts the timer and sizes the window, onStop cancels it, and its onFinish dismisses the
 * dialog. The timer field is shared by the click handlers, onFinish and the lifecycle methods, and
 * null there means no auto-dismiss is pending.
 */
package net.telrerio.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.telrerio.android.R;
import net.telrerio.android.ui.common.Constants;

/**
 * A bottom-anchored, full-width prompt that closes itself five seconds after it shows (counted
 * again when the user comes back to it), unless it is tapped first.
 */
public class ABOHurryLuckyRewardDialog extends DialogFragment {

    /**
     * Static, so the listener from the most recent newInstance call applies to every instance,
     * including one recreated by the framework.
     */
    private static ShamrockClickListener shamrockClickListener;
    private CountDownTimer timer;

    public static ABOHurryLuckyRewardDialog newInstance(ShamrockClickListener listener){
        ABOHurryLuckyRewardDialog dialog = new ABOHurryLuckyRewardDialog();

        shamrockClickListener = listener;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_hurry_lucky_reward, container);

        final LinearLayout layoutHurryUpViewTop = (LinearLayout) view.findViewById(R.id.ll_hurry_up_view_top);
        LinearLayout layoutShamrock = (LinearLayout) view.findViewById(R.id.layout_shamrock);
        TextView tvHurryText = (TextView) view.findViewById(R.id.tv_hurry_text);

        // The count rises each time the view is built, so a rotation or other recreation counts
        // again. commit writes synchronously before the view appears, so a stored 2 becomes 3.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int hurryUpShownNumber = sharedPreferences.getInt(Constants.PREF_NUMBER_OF_BUBBLE_HURRY_UP_LUCKY_SHOWN, 0 );
        editor.putInt(Constants.PREF_NUMBER_OF_BUBBLE_HURRY_UP_LUCKY_SHOWN, hurryUpShownNumber + 1);
        editor.commit();

        layoutShamrock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismisses before notifying the listener. The timer is not cleared here; onStop
                // cancels it when the dismissed fragment stops.
                ABOHurryLuckyRewardDialog.this.dismiss();

                if(shamrockClickListener != null){
                    shamrockClickListener.onShamrockClickListener();
                }


            }
        });

        // Built here but started in onStart. The one-second tick interval has no visible effect
        // because onTick is empty.
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Cleared first so later clicks, onStart and onStop skip it. The visibility and
                // activity checks keep a detached fragment from being dismissed.
                timer = null;
                if(ABOHurryLuckyRewardDialog.this.isVisible() && getActivity() != null){
                    ABOHurryLuckyRewardDialog.this.dismiss();
                }

            }
        };
        tvHurryText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ABOHurryLuckyRewardDialog.this.dismiss();
                // Cleared after cancelling, so the lifecycle methods treat no auto-dismiss as
                // pending.
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }


            }
        });

        layoutHurryUpViewTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ABOHurryLuckyRewardDialog.this.dismiss();
                if(timer != null){
                    // Same cancel-and-clear as the text tap, for a tap on the top area.
                    timer.cancel();
                    timer = null;
                }
            }
        });

        return view;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is created, so the frameless style and theme apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A touch outside cancels the dialog, and the timer then ends through onStop.
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The five seconds start, or start again after a stop, while the prompt shows.
        if(timer != null){
            timer.start();
        }

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // FLAG_DIM_BEHIND with a zero dimAmount leaves the content behind the prompt undimmed.
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // OR-ing BOTTOM into the theme's gravity pins the window to the bottom edge.
        wlp.gravity |= Gravity.BOTTOM;
        wlp.dimAmount = 0.0f;
        window.setAttributes(wlp);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full screen width, and only as tall as the layout needs.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    @Override
    public void onStop() {
        // Stops a pending auto-dismiss from firing after the fragment stops; onStart starts it
        // again.
        if(timer != null){
            timer.cancel();
        }
        super.onStop();
    }

    /**
     * Implemented by the caller to act on a tap on the shamrock area; the other taps and the timer
     * close the prompt without calling it.
     */
    public interface ShamrockClickListener{
        void onShamrockClickListener();
    }

}
