package net.telrerio.android.ui.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.ui.base.ABOBaseDialog;
import net.telrerio.android.ui.common.Constants;

/**
 * Asks the user for usage access, which Play & Earn needs to see how long a game is played.
 */
public class ABOPermissionsDialog extends ABOBaseDialog {

    public static ABOPermissionsDialog newInstance() {
        return new ABOPermissionsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateMessageDialog(inflater, container, R.string.permissions_title, R.string.permissions_message);
        /**
         * Click handler for the usage access button: records that access was asked for, then opens the
         * system usage access settings screen.
         */
        button(view, R.id.dialog_positive, android.R.string.ok, new View.OnClickListener() {
            public void onClick(View okButtonPermissions) {
                Tracker mTracker;
                if (ABOPermissionsDialog.this.getActivity() != null) {
                    mTracker = ((DroidBountyApplication) ABOPermissionsDialog.this.getActivity().getApplication()).getDefaultTracker();
                }
                else {
                    mTracker = null;
                }
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder(Constants.GA_PLAY_EARN_CATEGORY, Constants.GA_PLAY_EARN_ACTION_APPUSAGEDATA_CLICKED).build());
                }
                // The flag is written before the settings screen opens, so it is recorded even if the user
                // never comes back.
                final SharedPreferences.Editor editor = ABOPermissionsDialog.this.getActivity().getSharedPreferences(ABOPermissionsDialog.this.getString(R.string.shared_prefs), 0).edit();
                editor.putBoolean(Constants.PREF_ASKED_FOR_USAGE_ACCESS, true);
                editor.apply();
                // Request code 7 is how the activity's onActivityResult tells this result apart.
                ABOPermissionsDialog.this.getActivity().startActivityForResult(new Intent(Constants.ACTION_USAGE_ACCESS_SETTINGS), 7);
                ABOPermissionsDialog.this.dismissAllowingStateLoss();
            }
        });
        return view;
    }
}
