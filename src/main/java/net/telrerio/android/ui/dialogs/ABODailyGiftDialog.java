/*
 * Shows the daily gift box. The box can be tapped when the application's current gift box is
 * redeemable and the user has completed at least one offer; otherwise a locked box with a Got It
 * button appears. The gift box comes from DroidBountyApplication and the completed-offer count
 * from shared preferences, both read in onCreateView. After the lock decision, a seven-day streak
 * row is drawn when the box has a nonzero day and more than one offer is done, with setStreak
 * ticking the days before the current one. Tapping an unlocked box calls the static callback and
 * then dismisses; close and Got It only dismiss.
 */
package net.telrerio.android.ui.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.GiftBox;
import net.telrerio.android.ui.common.RifficTextView;
import net.telrerio.android.ui.common.Constants;

public class ABODailyGiftDialog extends DialogFragment {

    /**
     * Public and static; the latest newInstance call sets it for every instance.
     */
    public static GiftClickListener mClickListener;

    LinearLayout layoutStreak;
    RifficTextView rtvSubtitle;
    ImageView ivGiftBox;
    ImageView ivGiftBoxLocked;
    Button btnGotIt;
    RifficTextView rtvText;
    ImageView ivClose;

    /**
     * The day layouts are found only when the streak is drawn and stay null otherwise, so
     * setStreak must run only after that lookup.
     */
    private LinearLayout layoutDay1;
    private LinearLayout layoutDay2;
    private LinearLayout layoutDay3;
    private LinearLayout layoutDay4;
    private LinearLayout layoutDay5;
    private LinearLayout layoutDay6;
    private LinearLayout layoutDay7;

    public static ABODailyGiftDialog newInstance(GiftClickListener listener) {
        ABODailyGiftDialog f = new ABODailyGiftDialog();

        // The bundle is empty: no data is passed in, and all state is read when the view is built.
        Bundle args = new Bundle();
        mClickListener = listener;
        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_daily_gift, container);

        ivGiftBox = (ImageView) root.findViewById(R.id.iv_gitbox);
        ivGiftBoxLocked = (ImageView) root.findViewById(R.id.iv_giftbox_locked);
        ivClose = (ImageView) root.findViewById(R.id.iv_close);
        rtvText = (RifficTextView) root.findViewById(R.id.rtv_daily_gift_text);
        layoutStreak = (LinearLayout) root.findViewById(R.id.layout_streak);
        btnGotIt = (Button) root.findViewById(R.id.btn_got_it);
        rtvSubtitle = (RifficTextView) root.findViewById(R.id.tv_giftbox_subtitle);
        rtvSubtitle.setText(R.string.daily_gift_subtitle);
        final GiftBox mGiftBox = DroidBountyApplication.getCurrentGiftBox();
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        // Defaults to 0 when the preference was never written, which keeps the box locked.
        int completedOffers = prefs.getInt(Constants.PREF_COMPLETED_OFFERS, 0);

        // With a redeemable box, 0 completed offers leaves it locked. With 1, it is unlocked but
        // the streak is hidden and the come-back text shows. With 2 or more, the streak block
        // below decides what is shown.
        if (mGiftBox != null && mGiftBox.isRedeemable() && completedOffers > 0) {
            if (completedOffers == 1) {
                layoutStreak.setVisibility(View.GONE);
            }
            rtvText.setText(getActivity().getResources().getString(R.string.daily_gift_text_come_back));
            ivGiftBoxLocked.setVisibility(View.INVISIBLE);

            // The listener runs before the dialog dismisses itself. A dialog the system restored in
            // a new process has none, and only closes.
            ivGiftBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) {
                        mClickListener.onGiftClickListener();
                    }
                    ABODailyGiftDialog.this.dismiss();
                }
            });
        } else {
            // Locked state: only the lock image, the locked subtitle and Got It remain. The close
            // icon is hidden, so Got It is the way out besides the back key.
            ivGiftBoxLocked.setVisibility(View.VISIBLE);
            btnGotIt.setVisibility(View.VISIBLE);
            layoutStreak.setVisibility(View.GONE);
            rtvText.setVisibility(View.GONE);
            rtvSubtitle.setText(R.string.daily_gift_subtitle_locked);
            ivClose.setVisibility(View.GONE);
        }

        // Runs after either branch, so it can show the streak again after a branch hid it. For
        // example, a locked box on day 3 with 2 completed offers still shows the streak.
        if (mGiftBox != null && mGiftBox.getDay() != 0) {
            // Show the streak
            if (completedOffers > 1) {
                layoutStreak.setVisibility(View.VISIBLE);
                rtvText.setVisibility(View.GONE);

                layoutDay1 = (LinearLayout) root.findViewById(R.id.layout_day_1);
                layoutDay2 = (LinearLayout) root.findViewById(R.id.layout_day_2);
                layoutDay3 = (LinearLayout) root.findViewById(R.id.layout_day_3);
                layoutDay4 = (LinearLayout) root.findViewById(R.id.layout_day_4);
                layoutDay5 = (LinearLayout) root.findViewById(R.id.layout_day_5);
                layoutDay6 = (LinearLayout) root.findViewById(R.id.layout_day_6);
                layoutDay7 = (LinearLayout) root.findViewById(R.id.layout_day_7);

                // Each day layout contains a view with the id rtv_day, so that id is looked up
                // inside each parent.
                TextView tvDay1 = (TextView) layoutDay1.findViewById(R.id.rtv_day);
                TextView tvDay2 = (TextView) layoutDay2.findViewById(R.id.rtv_day);
                TextView tvDay3 = (TextView) layoutDay3.findViewById(R.id.rtv_day);
                TextView tvDay4 = (TextView) layoutDay4.findViewById(R.id.rtv_day);
                TextView tvDay5 = (TextView) layoutDay5.findViewById(R.id.rtv_day);
                TextView tvDay6 = (TextView) layoutDay6.findViewById(R.id.rtv_day);
                TextView tvDay7 = (TextView) layoutDay7.findViewById(R.id.rtv_day);

                tvDay1.setText(getActivity().getString(R.string.day, 1));
                tvDay2.setText(getActivity().getString(R.string.day, 2));
                // Days 3 and 7 get a second line with the super and mega gift-box labels.
                tvDay3.setText(getActivity().getString(R.string.day, 3) + "\n" + getActivity().getString(R.string.giftbox_super));
                tvDay4.setText(getActivity().getString(R.string.day, 4));
                tvDay5.setText(getActivity().getString(R.string.day, 5));
                tvDay6.setText(getActivity().getString(R.string.day, 6));
                tvDay7.setText(getActivity().getString(R.string.day, 7) + "\n" + getActivity().getString(R.string.giftbox_mega));
                setStreak(mGiftBox.getDay());
            }

        }

        // Close and Got It dismiss without calling the callback, so the callback runs only from
        // the gift box tap.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ABODailyGiftDialog.this.dismiss();
            }
        });

        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ABODailyGiftDialog.this.dismiss();
            }
        });

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is created, so the frameless style and theme apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    /**
     * Runs after onCreateView. It removes the title bar and lets only the layout draw on a
     * transparent window that ignores outside taps.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * Ticks every day strictly before dayNumber. dayNumber 4 checks days 1 to 3 and leaves 4 to 7
     * unticked, and 1 or less ticks none. Day 7 is ticked only when dayNumber is 8 or more. Checks
     * are only made visible here, never hidden, so unticked days rely on the layout's default
     * state.
     */
    private void setStreak(int dayNumber) {
        if (dayNumber > 1) {
            layoutDay1.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }
        if (dayNumber > 2) {
            layoutDay2.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }
        if (dayNumber > 3) {
            layoutDay3.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }
        if (dayNumber > 4) {
            layoutDay4.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }
        if (dayNumber > 5) {
            layoutDay5.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }
        if (dayNumber > 6) {
            layoutDay6.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }
        if (dayNumber > 7) {
            layoutDay7.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }
    }

    /* Callback Interface */
    public interface GiftClickListener {
        /**
         * Called when the unlocked gift box is tapped, before the dialog dismisses itself.
         */
        public void onGiftClickListener();
    }

}
