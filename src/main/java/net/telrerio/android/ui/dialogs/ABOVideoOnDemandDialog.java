/*
 * Shows the video-on-demand introduction, pushed down to a vertical position given by the caller,
 * with a got-it button that only closes it.
 */
package net.telrerio.android.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.telrerio.android.R;
import net.telrerio.android.ui.base.ABOBaseDialog;
import net.telrerio.android.ui.common.Constants;

/**
 * Introduces videos on demand the first time the Videos page shows, next to the pager's top.
 */
public class ABOVideoOnDemandDialog extends ABOBaseDialog {

    private static final String ARG_TOP = "top";

    public static ABOVideoOnDemandDialog newInstance(Context context, int top) {
        ABOVideoOnDemandDialog dialog = new ABOVideoOnDemandDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TOP, top);
        dialog.setArguments(args);
        // The shown flag is written when the dialog is created, before and whether or not it is
        // ever displayed. The caller's context must be non-null.
        context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.PREF_HAS_SHOWN_VIDEO_ON_DEMAND, true).apply();
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessageDialog(inflater, container, R.string.video_on_demand_title, R.string.video_on_demand_message);
        // top is reduced by statusBarHeight() to give the top padding. With top 300 and a 24 px
        // bar, the content starts 276 px down.
        view.setPadding(0, getArguments().getInt(ARG_TOP) - statusBarHeight(), 0, 0);
        button(view, R.id.dialog_positive, R.string.got_it, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
