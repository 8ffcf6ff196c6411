/*
 * Schedules and cancels FitnessJobService runs through FirebaseJobDispatcher on the Google Play
 * driver. The two jobs use separate tags, so the recurring job and the immediate one can be
 * pending together, and unscheduling cancels both.
 */
package com.sytenia.background.fitness

import android.content.Context
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.Trigger

private const val FITNESS_JOB_TAG = "FitnessJob"
private const val FITNESS_TRIGGER_JOB_TAG = "FitnessTriggerJob"

// The recurring job runs between 30 and 60 minutes after the previous run.
private const val WINDOW_START_SECONDS = 30 * 60
private const val WINDOW_END_SECONDS = 60 * 60

/**
 * Schedules the [FitnessJobService] runs: a recurring job, and a one-off job that runs at once.
 */
class FitnessJobDispatcher(context: Context) {
    private val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))

    fun scheduleFitnessJob() {
        // Replacing the current job keeps a single recurring job under its tag however often this
        // is called; Lifetime.FOREVER keeps it across reboots.
        val job = dispatcher.newJobBuilder()
            .setService(FitnessJobService::class.java)
            .setTag(FITNESS_JOB_TAG)
            .setRecurring(true)
            .setLifetime(Lifetime.FOREVER)
            .setTrigger(Trigger.executionWindow(WINDOW_START_SECONDS, WINDOW_END_SECONDS))
            .setReplaceCurrent(true)
            .build()
        // mustSchedule throws when the driver cannot schedule, instead of returning a result code.
        dispatcher.mustSchedule(job)
    }

    fun triggerFitnessJob() {
        // Trigger.NOW runs the job as soon as possible; with the default lifetime it does not
        // outlive a reboot.
        val job = dispatcher.newJobBuilder()
            .setService(FitnessJobService::class.java)
            .setTag(FITNESS_TRIGGER_JOB_TAG)
            .setRecurring(false)
            .setTrigger(Trigger.NOW)
            .setReplaceCurrent(true)
            .build()
        dispatcher.mustSchedule(job)
    }

    fun unscheduleFitnessJob() {
        dispatcher.cancel(FITNESS_JOB_TAG)
        dispatcher.cancel(FITNESS_TRIGGER_JOB_TAG)
    }
}
