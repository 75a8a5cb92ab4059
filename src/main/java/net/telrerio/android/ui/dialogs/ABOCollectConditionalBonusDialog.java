/*
 * Shows a frameless, full-screen dialog that tells the user a bonus was earned and how many
 * credits it gave, and passes the Collect tap to a callback. newInstance puts the offer in the
 * arguments bundle and stores the callback in a static field. onCreateView reads the offer back,
 * fills both texts and wires the button, and onViewCreated then removes the window title and
 * background. Build it through newInstance so the arguments exist when onCreateView runs.
 */
package net.telrerio.android.ui.dialogs;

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
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.Offer;

public class ABOCollectConditionalBonusDialog extends DialogFragment {

    public static String ARG_BONUS = "argBonus";
    public static Offer mMissionCompletedOffer;
    /**
     * Static, so every instance calls whichever callback the latest newInstance call stored.
     */
    public static CollectConditionalBonusCallback mCollectClickListener;

    public static ABOCollectConditionalBonusDialog newInstance(Offer conditionalBonus, CollectConditionalBonusCallback listener) {
        ABOCollectConditionalBonusDialog f = new ABOCollectConditionalBonusDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARG_BONUS, conditionalBonus);
        mCollectClickListener = listener;

        f.setArguments(args);

        return f;
    }

    private static Tracker mTracker;

    TextView tvCredits;
    TextView tvDescription;
    Button btnCollect;

    public ABOCollectConditionalBonusDialog() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_collect_conditional_bonus, container);
        tvCredits = (TextView) root.findViewById(R.id.tv_conditional_bonus_collect_credits);
        tvDescription = (TextView) root.findViewById(R.id.tv_conditional_bonus_collect_description);
        btnCollect = (Button) root.findViewById(R.id.btn_collect);

        // Read from the bundle set in newInstance, which must have run first. The field is static,
        // so the offer of the dialog built last is the one held.
        mMissionCompletedOffer = (Offer) getArguments().getSerializable(ARG_BONUS);

        String credits = "300";

        tvCredits.setText(String.valueOf(credits));
        // With credits at "300" this reads "You have successfully downloaded 1 App and got +300
        // Credits."
        tvDescription.setText("You have successfully downloaded 1 App and got +" + credits + " Credits.");

        btnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does not dismiss the dialog, so it stays open unless the callback
                // closes it.
                mCollectClickListener.onCollectClickListener();
            }
        });

        // The cast requires the app's Application class to be DroidBountyApplication.
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is created, so the frameless style and theme apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    /**
     * Runs after onCreateView. It drops the title bar and makes the window background transparent
     * so only the layout's own drawing shows. Taps outside the dialog do not close it.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
    }

    /* Callback Interface */
    public interface CollectConditionalBonusCallback {
        public void onCollectClickListener();
    }

}
