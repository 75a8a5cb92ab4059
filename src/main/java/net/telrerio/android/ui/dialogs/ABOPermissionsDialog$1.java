package net.telrerio.android.ui.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;

/**
 * Click handler for the usage access button: records that access was asked for, then opens the
 * system usage access settings screen.
 */
class ABOPermissionsDialog$1 implements View.OnClickListener {
    final ABOPermissionsDialog dialog;
    
    ABOPermissionsDialog$1(final ABOPermissionsDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    public void onClick(View okButtonPermissions) {
        Tracker mTracker;
        if (this.dialog.getActivity() != null) {
            mTracker = ((DroidBountyApplication)this.dialog.getActivity().getApplication()).getDefaultTracker();
        }
        else {
            mTracker = null;
        }
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder("Play&Earn", "AppUsageData_Clicked").build());
        }
        // The flag is written before the settings screen opens, so it is recorded even if the user
        // never comes back.
        final SharedPreferences.Editor editor = this.dialog.getActivity().getSharedPreferences(this.dialog.getString(R.string.shared_prefs), 0).edit();
        editor.putBoolean("askedForUsageAccess", true);
        editor.apply();
        // Request code 7 is how the activity's onActivityResult tells this result apart.
        this.dialog.getActivity().startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), 7);
        this.dialog.dismissAllowingStateLoss();
    }
}
