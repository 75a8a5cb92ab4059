/*
 * Runs a repeating background check that credits play time toward the pending stage of a
 * StatusStage while its app is in the foreground. scheduleJob stores the activity, status and
 * first-run flag in static fields and queues a run five seconds out. Each run asks BgSyncEngine
 * whether the app is in front, adds the time since the last scheduling to a per-bundle counter
 * kept as JSON in shared preferences, and asks the server to complete the stage once the counter
 * reaches the required seconds. A foreground run queues the next one thirty seconds later; leaving
 * the foreground cancels the jobs.
 */
package net.telrerio.android.job;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import net.telrerio.android.R;
import net.telrerio.android.base.ABOLog;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.net.managers.ABOOffersManager;
import net.telrerio.android.ui.common.AlarmUtils;
import net.telrerio.android.ui.common.ToastUtils;
import net.telrerio.android.ui.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class BgSyncJob extends Job {

    public static final String TAG = "job_bg_tag";
    /**
     * Start time of this run, read by checkCompleteStage and by the completion callback.
     */
    private long currentTime;
    /**
     * Static state set by scheduleJob and shared by every run. It is lost if the process is
     * recreated.
     */
    private static Activity mActivity;
    private static StatusStage mStatusStage;
    /**
     * Time of the last scheduling. The gap from it to currentTime is the play time credited in one
     * run.
     */
    private static long timeScheduleJobStarted;
    private static boolean isFirstTime;

    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        currentTime = System.currentTimeMillis();
        // A run with no stored status, for example after the process was recreated, or with no
        // pending stage fails without rescheduling.
        if (mStatusStage == null || mStatusStage.getPendingStage() == null) {
            return Result.FAILURE;
        }

        boolean isAppInForeground = new BgSyncEngine().sync(getContext(), mStatusStage);

        try {
            // Leaving the foreground cancels all jobs and returns FAILURE with no next run. The
            // stored extra time is kept for when scheduleJob is called again.
            if (!isAppInForeground) {
                cancelJob();
            } else {
                // The first-run toast is shown only for stage 1, and isFirstTime is cleared only
                // then.
                if (isFirstTime) {
                    if (mStatusStage.getPendingStage().getStage() == 1) {
                        ToastUtils.showCustomToast(mStatusStage, mActivity, true);
                        isFirstTime = false;
                    }
                }

                long pendingStageSecondsToComplete = mStatusStage.getPendingStage().getSecondsToComplete();
                // checkCompleteStage also saves the updated counter, so it has to run before the
                // next scheduling resets timeScheduleJobStarted.
                if (checkCompleteStage(pendingStageSecondsToComplete)) {
                    ABOOffersManager.getInstance(getContext()).completeStage(mStatusStage.getPendingStage().getUuid(), new ABOOffersManager.CompleteStageCallback() {
                        @Override
                        public void onCompleteStageSuccessCallback(StatusStage mStatusStage) {
                            ToastUtils.showCustomToast(mStatusStage, mActivity, false);
                            // The callback's status replaces the shared one, so later runs track
                            // its next pending stage.
                            BgSyncJob.mStatusStage = mStatusStage;
                            if (mStatusStage.getPendingStage() == null) {
                                cancelJob();
                                resetExtraTime();
                            } else {
                                // When the next stage is already unlocked, nothing changes here
                                // and the following run starts counting for it. A positive wait
                                // sets an alarm and stops polling until then.
                                int secondsToUnlock = mStatusStage.getPendingStage().secondsToUnlock();
                                if (secondsToUnlock > 0) {
                                    AlarmUtils.startAlarm(getContext(), secondsToUnlock, (int) currentTime, mStatusStage.getTitle());
                                    cancelJob();
                                    resetExtraTime();
                                }
                            }
                        }

                        @Override
                        public void onCompleteStageFailedCallback(VolleyError error) {
                            // A 404 shows the server body in a toast and a 500 cancels the jobs.
                            // Other codes that carry a body leave polling running.
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                if (error.networkResponse.statusCode == 404) {
                                    String jsonError = new String(error.networkResponse.data);
                                    Toast.makeText(getContext(), "Error: " + jsonError, Toast.LENGTH_SHORT).show();
                                } else if (error.networkResponse.statusCode == 500) {
                                    cancelJob();
                                }
                            } else {
                                Toast.makeText(getContext(), "Unknown error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        } finally {
            // Scheduling in finally still queues the next run if the foreground branch throws. A
            // completion reply that arrives afterwards can cancel the job queued here.
            if (isAppInForeground) {
                scheduleNextJob();
            }
        }

        return isAppInForeground ? Result.SUCCESS : Result.FAILURE;
    }

    /**
     * Resets the start mark before queuing a run 30 seconds out. setUpdateCurrent replaces a
     * pending job with this tag rather than adding a second one.
     */
    private void scheduleNextJob() {
        timeScheduleJobStarted = System.currentTimeMillis();
        new JobRequest.Builder(BgSyncJob.TAG)
                .setExact(TimeUnit.SECONDS.toMillis(30L))
                .setUpdateCurrent(true)
                .setRequiresDeviceIdle(false)
                .build()
                .schedule();
    }

    public static void scheduleJob(Activity activity, StatusStage statusStage, boolean isFirstTime) {
        mActivity = activity;
        mStatusStage = statusStage;
        BgSyncJob.isFirstTime = isFirstTime;
        timeScheduleJobStarted = System.currentTimeMillis();
        // Needs mActivity set above, because saveBundleToPrefs reads preferences through it.
        // cancelJob then clears any earlier run before the new one is queued.
        saveBundleToPrefs(mStatusStage.getBundleId());
        cancelJob();

        int JOB_TIME_DELAYED = 5;
        new JobRequest.Builder(BgSyncJob.TAG)
                .setExact(TimeUnit.SECONDS.toMillis(JOB_TIME_DELAYED))
                .setUpdateCurrent(true)
                .setRequiresDeviceIdle(false)
                .build()
                .schedule();
    }

    /**
     * Keeps one JSON object in preferences that maps each bundle id to its saved extra time in
     * milliseconds. A bundle seen before keeps its value, and a new one starts at 0. If the stored
     * text is not valid JSON, the error is logged and the stored string is left unchanged.
     */
    private static void saveBundleToPrefs(String mBundleId) {
        SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        String stringPrefsToSave = prefs.getString(Constants.PLAY_EARN_KEY, null);
        JSONObject existingPrefsJson = null;
        try {
            if (stringPrefsToSave == null) {
                existingPrefsJson = new JSONObject();
            } else {
                existingPrefsJson = new JSONObject(stringPrefsToSave);
            }

            if (!existingPrefsJson.has(mBundleId)) {
                JSONObject bundleInfo = new JSONObject();
                bundleInfo.put(Constants.PLAY_EARN_EXTRA_TIME_KEY, 0);
                existingPrefsJson.put(mBundleId, bundleInfo);
            }
        } catch (JSONException e) {
            ABOLog.e(TAG, "Error saving pref" + e.getLocalizedMessage());
        }

        if (existingPrefsJson != null) {
            stringPrefsToSave = existingPrefsJson.toString();
            editor.putString(Constants.PLAY_EARN_KEY, stringPrefsToSave);
        }

        editor.apply();
    }

    /**
     * Adds the elapsed time since the last scheduling to the bundle's saved milliseconds and
     * compares the sum with the stage requirement. For example, 20000 saved plus a 30000 gap gives
     * 50000, which meets a 45-second stage (45000), so it returns true and saves the 5000 left
     * over. A sum below the requirement is saved whole and the result is false.
     */
    private boolean checkCompleteStage(long pendingStageSecondsToComplete) {
        boolean completeStage = false;
        SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String stringPrefsToSave = prefs.getString(Constants.PLAY_EARN_KEY, null);
        try {
            JSONObject existingPrefsJson = new JSONObject(stringPrefsToSave);
            // A bundle missing from the JSON throws JSONException, which is logged and leaves the
            // result false with nothing saved.
            JSONObject bundleInfo = existingPrefsJson.getJSONObject(mStatusStage.getBundleId());
            long currentPrefExtraTime = 0;
            if (bundleInfo.has(Constants.PLAY_EARN_EXTRA_TIME_KEY)) {
                currentPrefExtraTime = bundleInfo.getLong(Constants.PLAY_EARN_EXTRA_TIME_KEY);
            }

            ABOLog.d(TAG, "***//// Time extra playing before: " + (currentPrefExtraTime + (currentTime - timeScheduleJobStarted)) / 1000);

            currentPrefExtraTime += (currentTime - timeScheduleJobStarted);
            pendingStageSecondsToComplete = pendingStageSecondsToComplete * 1000L;
            if (currentPrefExtraTime >= pendingStageSecondsToComplete) {
                currentPrefExtraTime = currentPrefExtraTime - pendingStageSecondsToComplete;
                completeStage = true;
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date now = new Date(currentTime);
            String fileName = formatter.format(now);

            ABOLog.d(TAG, "*** Stage " + mStatusStage.getPendingStage().getStage() + " - Time to complete: " +
                    pendingStageSecondsToComplete/1000);
            ABOLog.d(TAG, "*** Current time: " + fileName);
            ABOLog.d(TAG, "*** Time extra playing: " + currentPrefExtraTime/1000);
            ABOLog.d(TAG, "*** Complete stage? " + completeStage);

            // A negative value, possible if the clock moved back, is stored as 0.
            bundleInfo.put(Constants.PLAY_EARN_EXTRA_TIME_KEY, currentPrefExtraTime > 0 ? currentPrefExtraTime : 0);
            existingPrefsJson.put(mStatusStage.getBundleId(), bundleInfo);
            stringPrefsToSave = existingPrefsJson.toString();
            editor.putString(Constants.PLAY_EARN_KEY, stringPrefsToSave);

            editor.apply();
        } catch (JSONException e) {
            ABOLog.e(TAG, "Error saving pref" + e.getLocalizedMessage());
        }
        return completeStage;
    }

    /**
     * Sets the saved extra time of the current bundle back to 0. It does nothing until scheduleJob
     * has set the static activity and status.
     */
    public static void resetExtraTime() {
        if (mActivity != null && mStatusStage != null) {
            SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            String stringPrefsToSave = prefs.getString(Constants.PLAY_EARN_KEY, null);
            try {
                JSONObject existingPrefsJson = new JSONObject(stringPrefsToSave);
                JSONObject bundleInfo = existingPrefsJson.getJSONObject(mStatusStage.getBundleId());
                bundleInfo.put(Constants.PLAY_EARN_EXTRA_TIME_KEY, 0);
                existingPrefsJson.put(mStatusStage.getBundleId(), bundleInfo);
                stringPrefsToSave = existingPrefsJson.toString();
                editor.putString(Constants.PLAY_EARN_KEY, stringPrefsToSave);

                editor.apply();
            } catch (JSONException e) {
                ABOLog.e(TAG, "Error saving pref" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Cancels every job held by JobManager, not only those with this class's tag.
     */
    public static void cancelJob() {
        JobManager.instance().cancelAll();
    }
}
