// Stand-in for firebase-jobdispatcher (not served): the service a scheduled job runs in. A job
// starts when the service is started with the job's tag in EXTRA_TAG.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    /** Intent extra holding the tag of the job to run. */
    public static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    /** Returns true while work for the job goes on, until jobFinished is called. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns true when the job should run again. */
    public abstract boolean onStopJob(JobParameters job);

    /** Ends the job; a one-off job not rescheduled leaves the dispatcher's scheduled jobs. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        FirebaseJobDispatcher.finished(job.getTag(), needsReschedule);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new JobParameters(intent.getStringExtra(EXTRA_TAG));
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
