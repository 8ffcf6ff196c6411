// Stand-in for firebase-jobdispatcher (not served): schedules jobs through a Driver. Scheduled
// jobs are kept by tag for the process (the host reads them with scheduledJobs()); a job due now
// is started through the driver at once. A one-off job leaves once it finishes.
package com.firebase.jobdispatcher;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseJobDispatcher {
    private static final Map<String, Job> SCHEDULED = new LinkedHashMap<>();

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Keeps the job under its tag (an existing one stays unless the job replaces it). */
    public void mustSchedule(Job job) {
        synchronized (SCHEDULED) {
            if (SCHEDULED.containsKey(job.getTag()) && !job.shouldReplaceCurrent()) {
                return;
            }
            SCHEDULED.put(job.getTag(), job);
        }
        if (job.getTrigger().getWindowStart() == 0) {
            driver.start(job);
        }
    }

    public void cancel(String tag) {
        synchronized (SCHEDULED) {
            SCHEDULED.remove(tag);
        }
    }

    static void finished(String tag, boolean needsReschedule) {
        synchronized (SCHEDULED) {
            Job job = SCHEDULED.get(tag);
            if (job != null && !job.isRecurring() && !needsReschedule) {
                SCHEDULED.remove(tag);
            }
        }
    }

    /** Host control: the scheduled jobs by tag. */
    public static Map<String, Job> scheduledJobs() {
        synchronized (SCHEDULED) {
            return new LinkedHashMap<>(SCHEDULED);
        }
    }

    /** Host control: forgets every scheduled job. */
    public static void reset() {
        synchronized (SCHEDULED) {
            SCHEDULED.clear();
        }
    }
}
