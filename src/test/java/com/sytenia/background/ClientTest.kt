/*
 * Tests the library's top-level client functions: initializeBackgroundService,
 * handleActivityResult, the service controller, periodic settings download and fitness sample
 * processing. Each test starts from BgTest's granted permissions and reset shadows. started pops
 * the next started service, and onMain runs suspend functions while pumping the main looper.
 */
package com.sytenia.background

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.content.Intent
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.sytenia.background.Services.AWARENESS
import com.sytenia.background.Services.FITNESS
import com.sytenia.background.awareness.AwarenessService
import com.sytenia.background.fitness.AndroidFitnessSample
import com.sytenia.background.fitness.FitnessJobService
import com.sytenia.background.permissions.PermissionsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ClientTest : BgTest() {
    /**
     * Pops one started service and gives its action, or its class name when it has none. Returns
     * null once none are left.
     */
    private fun started() = shadowOf(app).nextStartedService?.let { it.action ?: it.component!!.className }

    private fun callbacks() = native("bgPermissionsRequestCallback()")

    private fun <T> onMain(f: suspend () -> T): T {
        // Unconfined runs f on the test thread until its first suspension, and it resumes on
        // whichever thread resumes it. idleUntil pumps the looper until then, and runBlocking
        // returns the result or rethrows its exception.
        val r = CoroutineScope(Dispatchers.Unconfined).async { f() }
        idleUntil { r.isCompleted }
        return runBlocking { r.await() }
    }

    @Test
    fun initializeStartsServicesAndWipesOnce() {
        signIn()
        configure(FITNESS, AWARENESS)
        GameData(app).awarenessServiceInitialized = true
        initializeBackgroundService(app)
        // The first initialize wipes the flag set just before. The second call leaves it true, so
        // the wipe happens once.
        assertFalse(GameData(app).awarenessServiceInitialized)
        // Both fitness jobs are scheduled, and the fitness service start comes before the
        // awareness start action.
        assertEquals(setOf("FitnessJob", "FitnessTriggerJob"), FirebaseJobDispatcher.scheduledJobs().keys)
        assertEquals(FitnessJobService::class.java.name, started())
        assertEquals("com.sytenia.StartAwarenessAction", started())
        GameData(app).awarenessServiceInitialized = true
        initializeBackgroundService(app)
        assertTrue(GameData(app).awarenessServiceInitialized)
    }

    @Test
    fun servicesNeedConfigAndPermissions() {
        signIn()
        configure(FITNESS, AWARENESS)
        initializeBackgroundService(app)
        // Cleared so that started only sees services started by later calls.
        shadowOf(app).clearStartedServices()
        signIns.clear()
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION)
        initializeBackgroundService(app)
        // With signIns cleared and background location denied, nothing is scheduled and awareness
        // is told to shut down.
        assertTrue(FirebaseJobDispatcher.scheduledJobs().isEmpty())
        assertEquals("com.sytenia.ShutdownAwarenessAction", started())
        grant()
        shadowOf(app).denyPermissions(ACTIVITY_RECOGNITION)
        initializeBackgroundService(app)
        // Denying activity recognition alone also shuts awareness down.
        assertEquals("com.sytenia.ShutdownAwarenessAction", started())
        grant()
        signIn()
        configure(FITNESS)
        initializeBackgroundService(app)
        assertEquals(FitnessJobService::class.java.name, started())
        // With FITNESS only, the fitness service starts and no awareness action follows.
        assertEquals(null, started())
        configure(AWARENESS)
        initializeBackgroundService(app)
        assertTrue(FirebaseJobDispatcher.scheduledJobs().isEmpty())
        // With AWARENESS only, no jobs are scheduled and the start action is sent.
        assertEquals("com.sytenia.StartAwarenessAction", started())
    }

    @Test
    fun signInResultReachesService() {
        PermissionsManager(app)
        // A null result for 13000 gives one callback and a "failure" log under "Client". A result
        // carrying an account gives a second callback and a single PermissionsManager report.
        handleActivityResult(13000, null)
        idle()
        assertEquals(1, callbacks())
        assertEquals(1, ShadowLog.getLogsForTag("Client").count { "failure" in it.msg })
        handleActivityResult(13000, Intent().putExtra("googleSignInAccount", fit))
        idle()
        assertEquals(2, callbacks())
        assertEquals("Reported sign in to service", ShadowLog.getLogsForTag("PermissionsManager").single().msg)
    }

    @Test
    fun settingsResultsReportedOnlyWithHandler() {
        PermissionsManager(app)
        for (code in listOf(14000, 15000, 16000, 12000, 17000)) handleActivityResult(code, null)
        idle()
        // Three of the five codes reach the native callback.
        assertEquals(3, callbacks())
        PermissionsManager.handler = null
        handleActivityResult(14000, null)
        idle()
        // With the static handler null, 14000 no longer reaches native code.
        assertEquals(3, callbacks())
    }

    @Test
    fun serviceController() {
        assertTrue(onMain { initServiceController(app) })
        stopServiceController()
        // Init reports true and was logged with shutdownAfterSettingsDownload=false. Stop is
        // logged once.
        assertEquals(1, native("shutdownAfterSettingsDownload=false)"))
        assertEquals(1, native("BGStopServiceController()"))
    }

    @Test
    fun settingsDownloadAfter24Hours() {
        val d = Defaults(app)
        d.lastTimeSettingsDownload = System.currentTimeMillis() - 23 * 3_600_000L
        onMain { periodicSettingsDownload(app) }
        assertEquals(0, native("BGInitServiceController"))
        d.lastTimeSettingsDownload -= 2 * 3_600_000L
        onMain { periodicSettingsDownload(app) }
        // A download 23 hours ago starts nothing. Moving it back 2 more hours makes 25 hours,
        // which starts the controller with shutdownAfterSettingsDownload=true, so the threshold
        // lies between the two.
        assertEquals(1, native("shutdownAfterSettingsDownload=true)"))
    }

    @Test
    fun fitnessStatusReachesEachCallbackOnce() {
        val got = mutableListOf<String>()
        val s = arrayOf(AndroidFitnessSample(1, 0, 1, 5.0))
        processFitnessSamples(s) { got += "a$it" }
        processFitnessSamples(s) { got += "b$it" }
        // The same samples sent twice give each callback exactly one SUCCESS, and native code
        // receives each batch of one sample.
        assertEquals(listOf("aSUCCESS", "bSUCCESS"), got)
        assertEquals(2, native("BGProcessFitnessSamples(samples=1)"))
    }
}
