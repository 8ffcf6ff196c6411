// Stand-in for firebase-jobdispatcher (not served): the driver backed by Google Play services.
// It runs a job by starting the job's service with the job's tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public final class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void start(Job job) {
        context.startService(new Intent(context, job.getService())
                .putExtra(JobService.EXTRA_TAG, job.getTag()));
    }
}
