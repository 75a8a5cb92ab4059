/*
 * Shows a fixed conditional-bonus offer, "Download 1 App" for 300 credits. Each time its view is
 * built, it writes the no-mission value into the special-mission preference. newInstance places
 * the ConditionalBonus in the arguments and stores the callback statically. onCreateView reads the
 * bonus, resets the preference, fills the texts and wires Collect, which calls the callback and
 * then dismisses. The window is frameless and transparent, and outside taps do not close it.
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
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.ConditionalBonus;
import net.telrerio.android.ui.common.Constants;

public class ABOConditionalBonusDialog extends DialogFragment {

    public static String ARG_CONDITIONAL_BONUS = "argConditionalBonus";

    /**
     * Private but static, so all instances share the callback from the latest newInstance call.
     */
    private static ConditionalBonusCallback mClickListener;

    public static ABOConditionalBonusDialog newInstance(ConditionalBonus conditionalBonus, ConditionalBonusCallback listener) {
        ABOConditionalBonusDialog f = new ABOConditionalBonusDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARG_CONDITIONAL_BONUS, conditionalBonus);
        mClickListener = listener;

        f.setArguments(args);

        return f;
    }

    private static Tracker mTracker;

    TextView tvTitle;
    TextView tvCredits;
    TextView tvDescription;
    TextView btnCollect;

    private ConditionalBonus mBonus;

    public ABOConditionalBonusDialog() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_conditional_bonus, container);

        getActivity().getResources();
        final Bundle args = getArguments();
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();
        // Read from the bundle newInstance set. The system restores this bundle when it recreates
        // the fragment.
        mBonus = (ConditionalBonus) args.getSerializable(ARG_CONDITIONAL_BONUS);

        tvTitle = (TextView) root.findViewById(R.id.tv_conditional_bonus_title);
        tvCredits = (TextView) root.findViewById(R.id.tv_conditional_bonus_credits);
        tvDescription = (TextView) root.findViewById(R.id.tv_conditional_bonus_description);
        btnCollect = (Button) root.findViewById(R.id.btn_collect);

        if (getActivity() != null) {
            // commit() writes synchronously, so the preference is reset before onCreateView
            // returns. The reset repeats whenever the view is rebuilt, for example after a
            // rotation.
            SharedPreferences mPrefs = getActivity().getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
            SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
            mPrefsEditor.putString(Constants.PREF_SPECIAL_MISSION_ID, Constants.PREF_NO_MISSION_ID);
            mPrefsEditor.commit();
        }

        // These texts are fixed here and are not taken from mBonus.
        String title = "Download 1 App";
        final String credits = "300";
        String text = "Download 1 App and get extra + 300 credits";

        tvTitle.setText(title);
        tvCredits.setText(String.valueOf(credits));
        tvDescription.setText(text);

        btnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog dismisses itself. A dialog the system restored
                // in a new process has none, and only closes.
                if (mClickListener != null) {
                    mClickListener.onCollectClickListener();
                }
                dismiss();
            }
        });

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
     * Runs after onCreateView. It removes the title bar and lets only the layout draw on a
     * transparent window that ignores outside taps.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
    }

    /* Callback Interface */
    public interface ConditionalBonusCallback {
        /**
         * Called when Collect is tapped; the dialog dismisses itself right after.
         */
        public void onCollectClickListener();
    }

}
