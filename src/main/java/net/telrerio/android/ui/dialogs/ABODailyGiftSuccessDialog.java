/*
 * Shows the result of opening a daily gift box in a full-screen, frameless dialog with a
 * transparent window. newInstance puts the reward into the argument bundle. onCreateView reads it
 * back and fills the title, amount, subtitle and button for either a boost-only reward or a
 * credits reward. The collect button only dismisses the dialog, and onDismiss then notifies the
 * listener held in a static field, which setDismissListener replaces for every instance.
 */
package net.telrerio.android.ui.dialogs;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import net.telrerio.android.R;
import net.telrerio.android.model.GiftBoxReward;
import net.telrerio.android.ui.common.RifficTextView;
import net.telrerio.android.ui.common.StrikeUtils;

public class ABODailyGiftSuccessDialog extends DialogFragment {


    public static String ARG_GIFTBOX_REWARD = "giftBoxReward";
    /**
     * Static, so one listener serves every instance and outlives a recreated fragment; it is
     * called on each dismissal until it is replaced.
     */
    public static DismissListener mDismissListener;
    private RifficTextView rtvTitle;
    private RifficTextView rtvCredits;
    private RifficTextView rtvSubtitle;
    private RifficTextView rtvBoost;
    private RifficTextView rtvHurry;
    private Button btnCollect;
    private FrameLayout flHurry;

    public static void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }


    @Override
    public void onDismiss(final DialogInterface dialog) {

        // The listener runs before the superclass handles the dismissal.
        if (mDismissListener != null) {
            mDismissListener.onDismissListener();
        }

        super.onDismiss(dialog);
    }

    public ABODailyGiftSuccessDialog() {
    }


    /**
     * The reward travels in the arguments bundle, so it is restored with the fragment;
     * GiftBoxReward must be Serializable for putSerializable to accept it.
     */
    public static ABODailyGiftSuccessDialog newInstance(GiftBoxReward giftBoxReward) {
        ABODailyGiftSuccessDialog dialog = new ABODailyGiftSuccessDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARG_GIFTBOX_REWARD, giftBoxReward);

        dialog.setArguments(args);
        return dialog;


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_gift_success_credits, container);
        Resources resources = getActivity().getResources();
        rtvHurry = (RifficTextView) view.findViewById(R.id.rtv_success_hurry);
        flHurry = (FrameLayout) view.findViewById(R.id.fl_hurry);
        rtvCredits = (RifficTextView) view.findViewById(R.id.rtv_success_credits);
        rtvTitle = (RifficTextView) view.findViewById(R.id.rtv_giftbox_title);
        rtvBoost = (RifficTextView) view.findViewById(R.id.rtv_success_credits_boost);
        rtvSubtitle = (RifficTextView) view.findViewById(R.id.rtv_giftbox_subtitle);
        btnCollect = (Button) view.findViewById(R.id.btn_collect);

        // Rotates the hurry text about its centre to -8 degrees. A zero duration with infinite
        // repeat holds it at that tilt instead of turning it visibly.
        RotateAnimation rotate = new RotateAnimation(0, -8, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(0);
        rtvHurry.setAnimation(rotate);

        // Requires the dialog to come from newInstance: with no arguments, getArguments returns
        // null and this line throws.
        GiftBoxReward giftBoxReward = (GiftBoxReward) getArguments().getSerializable(ARG_GIFTBOX_REWARD);

        // Only boost-only rewards get the superboost layout. Credits 0 and boost 50 show "50%"
        // with the boost label and hurry banner. Any other combination, including credits 0 and
        // boost 0, takes the credits branch and shows "+0".
        if (giftBoxReward.getCredits() == 0 && giftBoxReward.getBoost() != 0) {
            flHurry.setVisibility(View.VISIBLE);
            rtvTitle.setText(resources.getString(R.string.daily_gift_title_superboost));
            rtvTitle.setTextSize(17);
            rtvCredits.setText(giftBoxReward.getBoost() +"%");
            rtvBoost.setVisibility(View.VISIBLE);
            rtvSubtitle.setText(resources.getString(R.string.daily_gift_subtitle_superboost_extra, giftBoxReward.getBoost()));
            // The hurry line shows the boost countdown as converted by StrikeUtils.getMinutes.
            rtvHurry.setText(resources.getString(R.string.daily_gift_subtitle_superboost_hurry, StrikeUtils.getMinutes(giftBoxReward.getBoost_countdown())));
            btnCollect.setText(resources.getString(R.string.daily_gift_button_play));
        } else {
            // INVISIBLE keeps the hurry banner's space in the layout, while the boost label below
            // uses GONE and gives up its space.
            flHurry.setVisibility(View.INVISIBLE);
            rtvTitle.setText(resources.getString(R.string.daily_gift_text_credits_title, giftBoxReward.getCredits()));
            rtvBoost.setVisibility(View.GONE);
            // The title size and button text keep their layout values here, because each
            // onCreateView inflates a fresh view that the boost branch has not touched.
            rtvCredits.setText("+" + String.valueOf(giftBoxReward.getCredits()));
        }

        btnCollect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ABODailyGiftSuccessDialog.this.dismiss();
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
        // Applied to the dialog's own window once the view exists; the transparent background
        // leaves only the inflated layout visible instead of the theme's window background.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    /**
     * Implemented by whoever must react once the dialog closes, whether through the collect button
     * or any other dismissal.
     */
    public interface DismissListener {
        void onDismissListener();
    }
}
