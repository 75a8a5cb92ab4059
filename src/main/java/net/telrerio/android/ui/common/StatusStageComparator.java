package net.telrerio.android.ui.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Comparator;

import net.telrerio.android.model.StatusStage;

public class StatusStageComparator implements Comparator<StatusStage> {

    public Context mContext;

    public StatusStageComparator(Context context) {
        mContext = context;
    }

    @Override
    public int compare(StatusStage statusOne, StatusStage statusTwo) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo;
        PackageInfo statusPackageInfo;
        long firstAppinstallTime = 0;
        long secondAppinstallTime = 0;
        // An app that is not installed keeps install time 0 and so sorts as oldest. Each time is
        // looked up on its own, so a missing first app does not hide the second one's time.
        try {
            packageInfo = pm.getPackageInfo(statusOne.getBundleId(), 0);
            firstAppinstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            statusPackageInfo = pm.getPackageInfo(statusTwo.getBundleId(), 0);
            secondAppinstallTime = statusPackageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Two stages that are both not pending are equal.
        if (statusOne.getPendingStage() == null && statusTwo.getPendingStage() == null) {
            return 0;
        }

        // If firstStatusStage not pending, go to bottom
        if (statusOne.getPendingStage() == null) {
            return 1;
        }

        // If secondStatusStage not pending, go to bottom
        if (statusTwo.getPendingStage() == null) {
            return -1;
        }


        if(firstAppinstallTime == secondAppinstallTime){
            return 0;
        }
        if(firstAppinstallTime > secondAppinstallTime){
            return -1; // Most recently installed on top
        }else{

            return 1;
        }

    }

}
