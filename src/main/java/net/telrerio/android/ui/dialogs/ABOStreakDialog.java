/*
 * Shows the seven-day gift streak and the time left on the current gift box in a frameless dialog
 * that a touch outside does not close. onCreateView labels the seven day tiles and reads the gift
 * box from DroidBountyApplication. It then starts a countdown that updates the timer text every
 * second and closes the dialog when it ends, and marks finished days through setStreak. The
 * countdown field is shared by the collect button, the timer's own onFinish and onDestroyView, and
 * each of them clears it after use.
 */
package net.telrerio.android.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.GiftBox;
import net.telrerio.android.ui.common.RifficTextView;
import net.telrerio.android.ui.common.StrikeUtils;

public class ABOStreakDialog extends DialogFragment {

    private Button btnCollect;
    private LinearLayout layoutDay1;
    private LinearLayout layoutDay2;
    private LinearLayout layoutDay3;
    private LinearLayout layoutDay4;
    private LinearLayout layoutDay5;
    private LinearLayout layoutDay6;
    private LinearLayout layoutDay7;
    private RifficTextView rtvCountDown;
    private CountDownTimer countDownTimer;


    public static ABOStreakDialog newInstance() {

        ABOStreakDialog dialog = new ABOStreakDialog();

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_streak_gift, container);

        // Each day tile holds its own rtv_day label and iv_green_check image, which are found
        // below through the tile.
        layoutDay1 = (LinearLayout) view.findViewById(R.id.layout_day_1);
        layoutDay2 = (LinearLayout) view.findViewById(R.id.layout_day_2);
        layoutDay3 = (LinearLayout) view.findViewById(R.id.layout_day_3);
        layoutDay4 = (LinearLayout) view.findViewById(R.id.layout_day_4);
        layoutDay5 = (LinearLayout) view.findViewById(R.id.layout_day_5);
        layoutDay6 = (LinearLayout) view.findViewById(R.id.layout_day_6);
        layoutDay7 = (LinearLayout) view.findViewById(R.id.layout_day_7);
        rtvCountDown = (RifficTextView) view.findViewById(R.id.rtv_countdown);
        btnCollect = (Button) view.findViewById(R.id.btn_collect);

        TextView textView = (TextView) layoutDay1.findViewById(R.id.rtv_day);
        textView.setText(getActivity().getString(R.string.day, 1));
        textView = (TextView) layoutDay2.findViewById(R.id.rtv_day);
        textView.setText(getActivity().getString(R.string.day, 2));
        textView = (TextView) layoutDay3.findViewById(R.id.rtv_day);
        // Days 3 and 7 get a second line naming the super and mega boxes.
        textView.setText(getActivity().getString(R.string.day, 3) + "\n" + getActivity().getString(R.string.giftbox_super));
        textView = (TextView) layoutDay4.findViewById(R.id.rtv_day);
        textView.setText(getActivity().getString(R.string.day, 4));
        textView = (TextView) layoutDay5.findViewById(R.id.rtv_day);
        textView.setText(getActivity().getString(R.string.day, 5));
        textView = (TextView) layoutDay6.findViewById(R.id.rtv_day);
        textView.setText(getActivity().getString(R.string.day, 6));
        textView = (TextView) layoutDay7.findViewById(R.id.rtv_day);
        textView.setText(getActivity().getString(R.string.day, 7) + "\n" + getActivity().getString(R.string.giftbox_mega));

        // Must be non-null when the dialog opens, because the countdown and setStreak both read
        // it.
        GiftBox giftBox = DroidBountyApplication.getCurrentGiftBox();

        // Converts seconds to milliseconds: a countdown of 90 gives 90000 ms, ticking once a
        // second.
        countDownTimer = new CountDownTimer((giftBox.getCountdown() * 1000), 1000) {

            @Override
            public void onTick(long l) {
                // Receives the milliseconds left and passes whole seconds to the formatter, so
                // 89500 becomes 89.
                rtvCountDown.setText(StrikeUtils.formatMilisecodsToTime(l / 1000, true));
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                // dismissAllowingStateLoss lets the timer close the dialog even after the activity
                // has saved its state, when a plain dismiss would throw.
                ABOStreakDialog.this.dismissAllowingStateLoss();
            }
        };
        countDownTimer.start();
        setStreak(giftBox);

        btnCollect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancelled before dismissing, so no further tick writes to the view being
                // removed.
                if(countDownTimer != null){
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                ABOStreakDialog.this.dismissAllowingStateLoss();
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

        // Only the collect button, Back or the end of the countdown close it.
        getDialog().setCanceledOnTouchOutside(false);
    }


    @Override
    public void onDestroyView() {
        // A dialog closed with Back or torn down by a rotation stops its countdown with its view.
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Public and without arguments, so the framework can recreate the fragment.
     */
    public ABOStreakDialog(){
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Day d marks tiles 1 to d-1 as done: day 4 checks tiles 1, 2 and 3, and day 7 checks tiles 1
     * to 6. Tile 7 is checked only in the day-1, not-redeemable case, which checks all seven. Day
     * 1 while redeemable, or a day of 0 or less, checks none.
     */
    private void setStreak(GiftBox giftBox){

        int day = giftBox.getDay();
        boolean isRedeemable = giftBox.isRedeemable();

        if(day > 1){
            layoutDay1.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }

        if(day > 2){
            layoutDay2.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }

        if(day > 3){
            layoutDay3.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }

        if(day > 4){
            layoutDay4.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }

        if(day > 5){
            layoutDay5.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }

        if(day > 6){
            layoutDay6.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }

        if(day == 1 && !isRedeemable){

            layoutDay1.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
            layoutDay2.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
            layoutDay3.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
            layoutDay4.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
            layoutDay5.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
            layoutDay6.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
            layoutDay7.findViewById(R.id.iv_green_check).setVisibility(View.VISIBLE);
        }

    }
}
