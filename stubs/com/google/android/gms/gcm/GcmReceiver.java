/*
 * Stand-in for the GCM library's receiver: it hands a GCM message to the app's service that
 * declares the RECEIVE action.
 */
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(query, 0)) {
            startWakefulService(context, new Intent(intent).setComponent(
                    new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name)));
            return;
        }
    }
}
