/*
 * Intercepts GCM receive broadcasts, saves push extras into the app's shared preferences, then
 * routes the intent. A push whose "_p" extra is non-empty goes to the Swrve GCM intent service and
 * skips the superclass. Every other intent, including other actions and pushes without extras,
 * goes to the standard GcmReceiver handling.
 */
package net.telrerio.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmReceiver;
import com.swrve.sdk.SwrveHelper;

import net.telrerio.android.R;
import net.telrerio.android.ui.common.Constants;

/**
 * Class which is responsible for receiving notifications from GCM
 */

public class SwrveIdentifyPushesGcmReceiver extends GcmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set only when the intent is handed to the Swrve service, so the superclass does not
        // handle it as well.
        boolean wasIntentExecutedViaSubclass = false;
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    // Any failure while saving preferences is swallowed, so the forwarding below
                    // still runs.
                    SharedPreferences msp = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
                    SharedPreferences.Editor mspEdit = msp.edit();
                    if (extras.getString(Constants.PUSH_PARAM_TAB) != null) {
                        // Swrve push extra stored as the bonus value
                        mspEdit.putString(Constants.PREF_PUSH_BONUS_VALUE, extras.getString(Constants.PUSH_PARAM_TAB));
                        mspEdit.apply();
                    } else {
                        // Without the tab extra, the stored bonus is reset to the no-bonus marker
                        // instead of keeping an earlier push's value.
                        mspEdit.putString(Constants.PREF_PUSH_BONUS_VALUE, Constants.PREF_NO_BONUS);
                        mspEdit.apply();
                    }
                    // Swrve push extra stored as the special mission id
                    if (extras.getString("bonus_code") != null){
                        // The mission id is written only when present, so an earlier id survives a
                        // push that lacks it.
                        mspEdit.putString(Constants.PREF_SPECIAL_MISSION_ID, extras.getString("bonus_code"));
                        mspEdit.apply();
                    }
                } catch (Exception e){
                    // ignored
                }
                // Pushes carrying a Swrve push id are forwarded to the Swrve intent service
                Object pushDataObject = extras.get("_p");
                // Non-string values are converted with toString before the emptiness check.
                String pushDataText = (pushDataObject != null) ? pushDataObject.toString() : null;
                if (!SwrveHelper.isNullOrEmpty(pushDataText)){
                    wasIntentExecutedViaSubclass = true;
                    ComponentName componentName = new ComponentName(context.getPackageName(), "com.swrve.sdk.gcm.SwrveGcmIntentService");
                    intent.putExtras(extras);
                    intent.setComponent(componentName);
                    try {
                        // If this throws, the flag is already set, so the superclass still does
                        // not handle the push.
                        context.startService(intent);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!wasIntentExecutedViaSubclass) {
            super.onReceive(context, intent);
        }
    }
}
