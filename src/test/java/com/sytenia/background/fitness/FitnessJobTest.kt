/*
 * Drives the fitness background job end to end under Robolectric. Each test seeds FitnessStore
 * with data points and sets lastQuery, which marks where the next read window starts. It then
 * triggers the one-off job through FitnessJobDispatcher, replays the resulting intent into
 * FitnessJobService, and checks totals, GameData status strings, native log counts and started
 * services. BucketParser and the dispatcher's schedule, trigger and cancel calls are also checked
 * on their own.
 */
package com.sytenia.background.fitness

import android.Manifest.permission.ACTIVITY_RECOGNITION
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.JobService
import com.google.android.gms.fitness.FitnessStore
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.sytenia.background.BgTest
import com.sytenia.background.Defaults
import com.sytenia.background.FitnessSettings
import com.sytenia.background.GameData
import com.sytenia.background.Services
import com.sytenia.background.fitness.AndroidFitnessSample.FitnessSampleType.STEPS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * One minute in milliseconds; every timestamp here is now minus a multiple of it.
 */
private const val MIN = 60_000L
private const val TRIGGER = "FitnessTriggerJob"

@RunWith(RobolectricTestRunner::class)
class FitnessJobTest : BgTest() {
    private val now = System.currentTimeMillis()
    private val prefs get() = FitnessPreferences(app)

    @Before
    fun setUp() {
        FitnessStore.reset()
        prefs.reset()
        GameData(app).reset()
        configure(Services.AWARENESS)
        Defaults(app).apply {
            // Seven days, written back because windowStopsAtMaximumSampleAge shortens it.
            maximumSampleAgeMilliseconds = 7 * 24 * 60 * MIN
            // With manual samples refused, points from the user_input stream are dropped unless a
            // test turns this on.
            acceptManualFitnessSamples = false
        }
        // Cleared so a test stays signed out unless it calls signIn.
        signIns.clear()
    }

    /**
     * The interval ends agoMin minutes before now and starts ten minutes earlier: agoMin 20 spans
     * now-30 to now-20 minutes.
     */
    private fun point(type: DataType, field: Field, v: Double, agoMin: Long, stream: String = "s") =
        DataPoint(DataSource.Builder().setDataType(type).setStreamName(stream).build(),
            now - (agoMin + 10) * MIN, now - agoMin * MIN, field, v)

    private fun steps(v: Double, agoMin: Long, stream: String = "s") =
        point(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, v, agoMin, stream)

    /** Starts the one-off job as the dispatcher does and waits until it has finished. */
    private fun runJob(wait: Boolean = true) {
        FitnessJobDispatcher(app).triggerFitnessJob()
        // Triggering only starts a service intent; replaying it into a built FitnessJobService
        // runs the job as the dispatcher would.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(FitnessJobService::class.java, intent).create().startCommand(0, 1)
        // The job counts as finished once its tag is no longer scheduled.
        if (wait) idleUntil { TRIGGER !in FirebaseJobDispatcher.scheduledJobs() }
    }

    @Test
    fun run() {
        signIn()
        // A query an hour ago makes this a normal run, and the 20-minute-old points fall inside
        // the window.
        prefs.lastQuery = now - 60 * MIN
        FitnessStore.add(steps(500.0, 20))
        FitnessStore.add(point(DataType.TYPE_DISTANCE_DELTA, Field.FIELD_DISTANCE, 400.5, 20))
        FitnessStore.add(point(DataType.TYPE_CALORIES_EXPENDED, Field.FIELD_CALORIES, 20.0, 20))
        runJob()
        assertEquals(FitnessSettings.REQUIRED_DATA_TYPES.toSet(), FitnessStore.subscriptions().toSet())
        assertEquals(500, prefs.totalSteps)
        assertEquals(400.5f, prefs.totalDistanceWalked)
        assertEquals(20f, prefs.totalCalories)
        assertTrue(prefs.lastQuery >= now)
        assertTrue(GameData(app).sendingFitnessUpdate.startsWith("3 samples @"))
        assertTrue(GameData(app).receivedFitnessUpdate.startsWith("SUCCESS @"))
        assertEquals(1, native("BGProcessFitnessSamples(samples=3)"))
        assertEquals(1, native("shutdownAfterSettingsDownload=true"))
        assertEquals("com.sytenia.FitnessUpdateAction", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun failedReadIsReadAgain() {
        signIn()
        prefs.lastQuery = now - 60 * MIN
        FitnessStore.add(steps(500.0, 20))
        FitnessStore.setReadError(IllegalStateException("Fit service error"))
        runJob()
        // A failed read leaves lastQuery in place, so the next run reads the same window and finds
        // the 500 steps.
        assertEquals(now - 60 * MIN, prefs.lastQuery)
        FitnessStore.setReadError(null)
        runJob()
        assertEquals(500, prefs.totalSteps)
    }

    @Test
    fun parserLeavesOutManualPointsUnlessAccepted() {
        val buckets = listOf(Bucket(listOf(
            DataSet(DataType.TYPE_STEP_COUNT_DELTA, listOf(steps(12.0, 5), steps(3.0, 5, "user_input"))),
            DataSet(DataType.TYPE_DISTANCE_DELTA,
                listOf(point(DataType.TYPE_DISTANCE_DELTA, Field.FIELD_DISTANCE, 2.5, 5))))))
        // Only the step data set is read; with manual points refused, the user_input point is left
        // out.
        val only = BucketParser(buckets, false).validSamples(DataType.TYPE_STEP_COUNT_DELTA, STEPS, Field.FIELD_STEPS)
        // agoMin 5 gives a sample from 15 to 5 minutes ago, tagged with STEPS.value.
        assertEquals(listOf(AndroidFitnessSample(STEPS.value, now - 15 * MIN, now - 5 * MIN, 12.0)), only)
        val all = BucketParser(buckets, true).validSamples(DataType.TYPE_STEP_COUNT_DELTA, STEPS, Field.FIELD_STEPS)
        assertEquals(listOf(12.0, 3.0), all.map { it.value })
    }

    @Test
    fun windowStopsAtMaximumSampleAge() {
        signIn()
        // The window may reach back only 120 minutes although lastQuery is 300 minutes ago, so it
        // starts at now-120 minutes.
        Defaults(app).apply { maximumSampleAgeMilliseconds = 120 * MIN; acceptManualFitnessSamples = true }
        prefs.lastQuery = now - 300 * MIN
        // Ends 180 minutes ago, before the window start, so it is skipped: 30 plus the accepted
        // manual 7 gives 37 from two samples.
        FitnessStore.add(steps(100.0, 180))
        FitnessStore.add(steps(30.0, 60))
        FitnessStore.add(steps(7.0, 20, "user_input"))
        runJob()
        assertEquals(37, prefs.totalSteps)
        assertEquals(1, native("BGProcessFitnessSamples(samples=2)"))
    }

    @Test
    fun firstRunOnlyRecordsTimeThenNoSamplesDownloadsSettings() {
        // lastQuery stays at its reset value, so this run only records the query time.
        signIn()
        FitnessStore.add(steps(50.0, 20))
        runJob()
        assertTrue(prefs.lastQuery >= now)
        assertEquals(0, prefs.queryCount)
        // The 50 steps predate the stored time, so nothing is processed or sent; both runs log
        // shutdownAfterSettingsDownload=true.
        runJob()
        assertEquals(1, prefs.queryCount)
        assertEquals(0, prefs.totalSteps)
        assertEquals(0, native("BGProcessFitnessSamples"))
        assertEquals(2, native("shutdownAfterSettingsDownload=true"))
        assertEquals(0, native("shutdownAfterSettingsDownload=false"))
        assertEquals("", GameData(app).sendingFitnessUpdate)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun noSignInFinishesAtOnce() {
        FitnessStore.add(steps(50.0, 20))
        prefs.lastQuery = now - 60 * MIN
        runJob(wait = false)
        // Nothing stays scheduled, no subscription is made and lastQuery is untouched.
        assertTrue(FirebaseJobDispatcher.scheduledJobs().isEmpty())
        assertTrue(FitnessStore.subscriptions().isEmpty())
        assertEquals(now - 60 * MIN, prefs.lastQuery)
    }

    @Test
    fun failedRecordingAborts() {
        signIn()
        // Denying activity recognition makes recording fail, so the job stops before subscribing,
        // processing or moving lastQuery.
        shadowOf(app).denyPermissions(ACTIVITY_RECOGNITION)
        prefs.lastQuery = now - 60 * MIN
        FitnessStore.add(steps(50.0, 20))
        runJob()
        assertTrue(FitnessStore.subscriptions().isEmpty())
        assertEquals(now - 60 * MIN, prefs.lastQuery)
        assertEquals(0, native("BGProcessFitnessSamples"))
    }

    @Test
    fun dispatcherSchedulesTriggersAndCancels() {
        val d = FitnessJobDispatcher(app)
        d.scheduleFitnessJob()
        // Scheduling registers the recurring FitnessJob without starting a service; only
        // triggering starts one.
        val job = FirebaseJobDispatcher.scheduledJobs().getValue("FitnessJob")
        assertTrue(job.isRecurring)
        assertEquals(FitnessJobService::class.java, job.service)
        assertNull(shadowOf(app).nextStartedService)
        d.triggerFitnessJob()
        val intent = shadowOf(app).nextStartedService
        assertEquals(FitnessJobService::class.java.name, intent.component!!.className)
        assertEquals(TRIGGER, intent.getStringExtra(JobService.EXTRA_TAG))
        d.unscheduleFitnessJob()
        assertTrue(FirebaseJobDispatcher.scheduledJobs().isEmpty())
    }
}
