/*
 * Decides whether the app named by a StatusStage's bundle id is currently in the foreground. Below
 * Android N it scans the running foreground processes. From N on it needs usage-access permission
 * and compares the most recently used packages of the past day with those that had a
 * move-to-foreground event. sync only wraps that check with a log line, and the result is also
 * false for an empty bundle id or missing permission.
 */
package net.telrerio.android.job;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.WorkerThread;

import com.facebook.GraphRequest;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.telrerio.android.base.ABOLog;
import net.telrerio.android.model.StatusStage;

public class BgSyncEngine {

    @WorkerThread
    public boolean sync(Context context, StatusStage statusStage) {
        ABOLog.i(GraphRequest.TAG, "Sync Job");
        boolean isAppInForeground = checkAppInForeground(context, statusStage);
        return isAppInForeground;
    }

    /**
     * Returns true when usage access is not granted, when the API level is below Lollipop, or when
     * any lookup throws. If no AppOpsManager is available, mode stays 0, the value of
     * MODE_ALLOWED, so the result is false.
     */
    private static boolean needPermissionForBlocking(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = 0;
                if (appOpsManager != null) {
                    mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            applicationInfo.uid, applicationInfo.packageName);
                }
                return (mode != AppOpsManager.MODE_ALLOWED);
            }
        } catch (Exception e) {
        }
        return true;
    }

    public static boolean checkAppInForeground(Context context, StatusStage statusStage) {
        String bundleId = statusStage.getBundleId();

        boolean appInForeground = false;

        // A null or empty bundle id skips both checks and reports false.
        if (bundleId != null && !bundleId.isEmpty()) {

            int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
            if(currentAPIVersion < Build.VERSION_CODES.N){
                // Matches the package name ignoring case and also requires the process's own
                // foreground flag.
                List<AndroidAppProcess> listOfProcesses = AndroidProcesses.getRunningForegroundApps(context);
                for (AndroidAppProcess process : listOfProcesses) {
                    if (bundleId.equalsIgnoreCase(process.getPackageName()) && process.foreground) {
                        appInForeground = true;
                        break;
                    }
                }

            } else {
                // Without usage access the result stays false. The pre-N branch needs no such
                // check.
                if (!needPermissionForBlocking(context)) {
                    UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
                    String topPackageName = null;
                    long time = System.currentTimeMillis();
                    Calendar calendar = Calendar.getInstance();
                    // Both queries cover the span from one day back up to now, taken from the same
                    // Calendar and time.
                    calendar.add(Calendar.DATE, -1);

                    List<UsageStats> stats = null;
                    if (usageStatsManager != null) {
                        stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                                calendar.getTimeInMillis(), time);
                    }

                    if (stats != null) {
                        // Keyed by last-used time, so the map iterates oldest first. When two
                        // entries share a timestamp, only the one put later is kept.
                        SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
                        List<String> lastEvent = new ArrayList<>();
                        for (UsageStats usageStats : stats) {
                            runningTask.put(usageStats.getLastTimeUsed(), usageStats);

                        }

                        if (!runningTask.isEmpty()) {
                            UsageEvents usageEvents = usageStatsManager.queryEvents(calendar.getTimeInMillis(), time);
                            UsageEvents.Event event = new UsageEvents.Event();
                            // Collects every package with a move-to-foreground event in the
                            // window, in event order and with repeats.
                            while (usageEvents.hasNextEvent()) {
                                usageEvents.getNextEvent(event);
                                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND ){
                                    lastEvent.add(event.getPackageName());
                                }
                            }

                            // Walks the entries from the most recently used down.
                            List<UsageStats> byLastUse = new ArrayList<>(runningTask.values());
                            // The loop stops at the smaller of the two list sizes. With five usage
                            // entries but two foreground events, only the two most recently used
                            // packages are tested, and the first of them found in the event list
                            // wins.
                            for (int a= 0; a<lastEvent.size() && a<byLastUse.size(); a++){
                                try{
                                    String topInForegroundPackage = byLastUse.get(byLastUse.size() - 1 - a).getPackageName();
                                    if (lastEvent.contains(topInForegroundPackage)) {
                                        topPackageName = topInForegroundPackage;
                                        break;
                                    }
                                } catch (NullPointerException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The winner must match the bundle id ignoring case. With no winner the app
                    // counts as not in the foreground.
                    appInForeground = topPackageName != null && topPackageName.equalsIgnoreCase(bundleId);
                }
            }

        }

        ABOLog.i(GraphRequest.TAG, "App in foreground?" + appInForeground);
        return appInForeground;
    }
}
