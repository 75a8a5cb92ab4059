/*
 * Turns a scheduled job tag into a job: BgSyncJob's tag gives a new BgSyncJob, and any other tag
 * gives null.
 */
package net.telrerio.android.job;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class BgJobCreator implements JobCreator {
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case BgSyncJob.TAG:
                return new BgSyncJob();
            default:
                return null;
        }
    }
}
