/*
 * Tests the awareness service and its helpers with AWARENESS as the only configured service. run
 * enqueues an action, builds AwarenessService with the intent that was started, and waits until
 * the service stops itself. fence adds geofences on a worker thread, and fire sends a transition
 * and returns the intent it starts. Assertions count native log calls for setup, shutdown and
 * reset, the network rule, visit spacing, geofence wakeups and transition masks, activity
 * forwarding, and location and visit monitoring.
 */
package com.sytenia.background.awareness

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
import com.sytenia.background.BgTest
import com.sytenia.background.GameData
import com.sytenia.background.Services
import com.sytenia.stubs.playservices.ShadowActivityRecognitionClient
import com.sytenia.stubs.playservices.ShadowFusedLocationProviderClient
import com.sytenia.stubs.playservices.ShadowGeofencingClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * clearGeofences keeps this fence id, and stopMonitoringVisits removes it.
 */
private const val VISIT_FENCE = "c4bbf68a-6fad-4ad9-911e-02e07cb19141"
/**
 * Every action string starts with this prefix.
 */
private const val A = "com.sytenia."

@RunWith(RobolectricTestRunner::class)
class AwarenessTest : BgTest() {
    /**
     * Native logs print these coordinates with six decimals, as 1.500000 and 2.500000.
     */
    private val at = Location("").apply { latitude = 1.5; longitude = 2.5 }
    private val transitions get() = ShadowActivityRecognitionClient.getTransitionUpdates()
    private val fences get() = ShadowGeofencingClient.getGeofences()
    private val initialized get() = GameData(app).awarenessServiceInitialized

    @Before
    fun awareness() = configure(Services.AWARENESS)

    /** Runs the service Android starts for the intent last enqueued (by [action] or a broadcast). */
    private fun run(action: String? = null, intent: Intent? = null) {
        // The enqueued intent only reaches the started-service list after idling. The service is
        // then built by hand with that intent, and startCommand(0, 1) passes flags 0 and start id
        // 1.
        action?.let { AwarenessService.enqueueWork(app, A + it) }
        idle()
        val c = Robolectric.buildService(AwarenessService::class.java,
            intent ?: shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The service stopping itself marks the end of its work.
        idleUntil { shadowOf(c.get()).isStoppedBySelf }
        c.destroy()
    }

    private fun fence(vararg id: String, dwellMs: Long = 0, enter: Boolean = true, exit: Boolean = true) =
        worker { id.all { LocationManager(app).addGeofence(it, 1.0, 2.0, 30.0, dwellMs, enter, exit) } }

    private fun fire(id: String, transition: Int): Intent {
        ShadowGeofencingClient.sendTransition(id, transition, at)
        idle()
        // The transition starts the service, and the intent it used is returned for run.
        return shadowOf(app).nextStartedService
    }

    @Test
    fun startSetsUpOnceAndShutsDownWhenUnavailable() {
        run("StartAwarenessAction")
        run("StartAwarenessAction")
        assertEquals(1, native("SetupAwarenessController()"))
        assertTrue(initialized)
        // A second start does not set up again, and one transition request stays registered.
        assertEquals(1, transitions.size)
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION)
        run("StartAwarenessAction")
        assertFalse(initialized)
        assertTrue(transitions.isEmpty())
        // Without background location, start shuts everything down: the flag clears, the
        // transitions are removed and geofences are cleared once.
        assertEquals(1, native("ClearAllGeofences()"))
    }

    @Test
    fun shutdownAndReset() {
        run("ResetAwarenessAction")
        run("StartAwarenessAction")
        run("ShutdownAwarenessAction")
        assertFalse(initialized)
        assertTrue(transitions.isEmpty())
        assertEquals(1, native("ClearAllGeofences()"))
        // Reset before any start, and after a shutdown, never reaches native code.
        assertEquals(0, native("ResetAwarenessController()"))
        run("StartAwarenessAction")
        run("ResetAwarenessAction")
        assertEquals(1, native("ResetAwarenessController()"))
        // Reset after a start reaches native once, and the second start sets up again, making two
        // setups.
        assertEquals(2, native("SetupAwarenessController()"))
    }

    @Test
    fun fitnessUpdateNeedsNetwork() {
        run("FitnessUpdateAction")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        run("FitnessUpdateAction")
        assertEquals(1, native("FitnessUpdateReceived()"))
        // Only the run with an active network reports the update and starts the controller.
        assertEquals(1, native("StartAwarenessController()"))
    }

    @Test
    fun visitSkippedInsideInterval() {
        // Setting the package delivers the broadcast to the app's receiver. The following run()
        // executes the service that receiver started.
        app.sendBroadcast(Intent(A + "DetectedStillActivityAction").setPackage(app.packageName))
        run()
        run("VisitAction")
        assertEquals(1, native("LocationVisit(visitEvent=ARRIVED)"))
        val p = AwarenessPreferences(app)
        // After one ARRIVED, moving lastVisitTimeMs back by minTimeBetweenVisitsMs puts the last
        // visit a full interval in the past, so the next VisitAction reports again.
        p.lastVisitTimeMs -= p.minTimeBetweenVisitsMs
        run("VisitAction")
        assertEquals(2, native("LocationVisit(visitEvent=ARRIVED)"))
    }

    @Test
    fun geofenceTransitionWakesPerFence() {
        fence("a", "b")
        val k = "com.google.android.location.intent.extra.geofence_list"
        val i = fire("a", GEOFENCE_TRANSITION_ENTER)
        // Both fences' serialized lists are merged into one intent, so a single service run wakes
        // fence a and fence b, each with event 1 for ENTER.
        val both = i.getSerializableExtra(k) as List<*> + fire("b", GEOFENCE_TRANSITION_ENTER).getSerializableExtra(k) as List<*>
        run(intent = i.putExtra(k, ArrayList(both)))
        assertEquals(1, native("(wakeupId=a, geofenceEvent=1, latitude=1.500000, longitude=2.500000)"))
        assertEquals(1, native("(wakeupId=b, geofenceEvent=1, latitude=1.500000, longitude=2.500000)"))
    }

    @Test
    fun transitionMapping() {
        fence("a")
        // Exit and dwell give one wakeup each, with geofenceEvent values 2 and 3 between them.
        // Transition 8 gives no wakeup.
        for (t in listOf(GEOFENCE_TRANSITION_EXIT, GEOFENCE_TRANSITION_DWELL, 8)) run(intent = fire("a", t))
        // An intent carrying gms_error_code gives no wakeup either.
        run(intent = fire("a", GEOFENCE_TRANSITION_ENTER).putExtra("gms_error_code", 1000))
        assertEquals(2, native("GeofenceWakeup("))
        assertEquals(1, native("geofenceEvent=2"))
        assertEquals(1, native("geofenceEvent=3"))
        assertTrue(fence("e", dwellMs = 1, enter = false) && fence("x", exit = false))
        // The masks use ENTER 1, EXIT 2 and DWELL 4. The default enter-and-exit fence gives 3,
        // enter=false with a dwell gives 2+4=6, and exit=false gives 1.
        assertTrue(fences["a"].toString().contains("transitions:3 "))
        assertTrue(fences["e"].toString().contains("transitions:6 "))
        assertTrue(fences["x"].toString().contains("transitions:1 "))
    }

    @Test
    fun activityMonitorForwardsWhileStarted() {
        val m = ActivityMonitor(app)
        // Handle 42 is passed through to native updateActivities.
        m.start(42)
        idleUntil { ShadowActivityRecognitionClient.getActivityUpdates().isNotEmpty() }
        ShadowActivityRecognitionClient.sendActivityResult(ActivityRecognitionResult(listOf(
            DetectedActivity(DetectedActivity.STILL, 80), DetectedActivity(DetectedActivity.WALKING, 20)), 1, 1))
        idle()
        // Results are stored as activity type to confidence, STILL 3 to 80 and WALKING 7 to 20,
        // and sent to native once.
        assertEquals(mapOf(3 to 80, 7 to 20), AwarenessPreferences(app).recentActivity)
        assertEquals(1, native("updateActivities(handle=42, keys=[3, 7], confidence=[80, 20])"))
        worker { m.stop(); m.stop() }
        assertTrue(ShadowActivityRecognitionClient.getActivityUpdates().isEmpty())
        // Stopping twice logs the removal twice and leaves no activity updates registered.
        assertEquals(2, ShadowLog.getLogsForTag("ActivityMonitor").count { it.msg == "Removing activity updates" })
        AwarenessPreferences(app).recentActivity = mapOf(1 to 1)
        idle()
        // After stop, changing recentActivity forwards nothing, so the count stays 1.
        assertEquals(1, native("updateActivities("))
    }

    @Test
    fun clearGeofencesKeepsVisitFence() {
        fence("a", "b", "c", VISIT_FENCE)
        val lm = LocationManager(app)
        assertTrue(worker { lm.clearGeofences(arrayOf("a", "b", VISIT_FENCE)) && lm.clearGeofence("c") })
        // Clearing a list that includes VISIT_FENCE keeps it, and c is cleared on its own.
        assertEquals(setOf(VISIT_FENCE), fences.keys)
    }

    @Test
    fun locationAndVisitMonitoring() {
        val lm = LocationManager(app)
        val zero = doubleArrayOf(0.0, 0.0)
        assertArrayEquals(zero, worker { lm.currentLocation() }, 0.0)
        ShadowFusedLocationProviderClient.setLocation(at)
        // Before any location is known the result is zeros. Called on the test thread it stays
        // zeros even after a location is set, and only the worker call returns 1.5, 2.5.
        assertArrayEquals(zero, lm.currentLocation(), 0.0)
        assertArrayEquals(doubleArrayOf(1.5, 2.5), worker { lm.currentLocation() }, 0.0)
        fence(VISIT_FENCE)
        worker { lm.startMonitoringVisits() }
        assertEquals(1, transitions.size)
        worker { lm.stopMonitoringVisits() }
        // Starting visit monitoring registers one transition request. Stopping removes it along
        // with every fence, VISIT_FENCE included.
        assertTrue(transitions.isEmpty() && fences.isEmpty())
    }
}
