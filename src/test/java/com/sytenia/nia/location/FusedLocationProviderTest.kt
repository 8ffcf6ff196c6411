/*
 * Exercises FusedLocationProvider against a shadow fused client. create attaches a listener that
 * records each status and each fix, marking whether the fix arrived on the ContextService looper.
 * request reads the LocationRequest registered for the provider's private callback. Tests drive
 * the provider through an activity's lifecycle or by calling onResume directly.
 */
package com.sytenia.nia.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.Location
import android.os.Looper
import com.calrarix.holoholo.libholoholo.unity.UnityMainActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.sytenia.nia.contextservice.ContextService
import com.sytenia.nia.contextservice.ServiceStatus
import com.sytenia.nia.contextservice.ServiceStatus.*
import com.sytenia.stubs.playservices.ShadowFusedLocationProviderClient as Fused
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.util.Collections.synchronizedList

@RunWith(RobolectricTestRunner::class)
class FusedLocationProviderTest {
    /**
     * Synchronized because the listener runs on the service looper's thread while the test reads.
     */
    private val statuses = synchronizedList(mutableListOf<ServiceStatus>())
    private val fixes = synchronizedList(mutableListOf<String>())
    private lateinit var p: FusedLocationProvider

    @Before
    fun setUp() {
        // Clears locations and requests left by earlier tests; both location permissions start
        // granted.
        Fused.reset()
        shadowOf(getApplication())
            .grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    }

    /** Creates the provider and sets its listener, as the game's scripts do. */
    private fun create(context: Context = getApplication()) {
        p = FusedLocationProvider(context)
        p.setListener(object : NianticLocationProvider.ProviderListener {
            override fun onProviderLocation(location: Location) {
                val onService = Looper.myLooper() == ContextService.getServiceLooper()
                fixes.add("${location.latitude},${location.longitude}@$onService")
            }
            override fun onProviderStatus(status: ServiceStatus) { statuses.add(status) }
        })
    }

    private fun request(): LocationRequest? {
        val f = FusedLocationProvider::class.java.getDeclaredField("fusedListener")
        f.isAccessible = true
        // Null when no request is registered for that callback, as after a pause.
        return Fused.getLocationRequest(f.get(p) as LocationCallback)
    }

    /**
     * Longitude stays fixed and latitude tells fixes apart.
     */
    private fun fix(lat: Double) = Fused.setLocation(Location("gps").apply { latitude = lat; longitude = 2.2945 })

    private fun waitFixes(n: Int) {
        val end = System.currentTimeMillis() + 5000
        // Waits at most five seconds without failing; the assertions that follow decide.
        while (fixes.size < n && System.currentTimeMillis() < end) Thread.sleep(5)
    }

    @Test
    fun createdWhilePlaying() {
        ContextService.stopAll()  // an earlier test's activity may still be resumed
        val game = Robolectric.buildActivity(UnityMainActivity::class.java).setup()
        create(game.get())
        // Running the posted work yields INITIALIZED; RUNNING follows only once a fix arrives.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(INITIALIZED), statuses)
        fix(48.8584)
        waitFixes(1)
        assertEquals(listOf(INITIALIZED, RUNNING), statuses)
        assertEquals(listOf("48.8584,2.2945@true"), fixes)
        val r = request()!!
        // Defaults: high accuracy, one fix per second, no minimum displacement.
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, r.priority)
        assertEquals(1000L, r.interval)
        assertEquals(0f, r.smallestDisplacement)
        game.pause()
        assertEquals(STOPPED, statuses.last())
        assertNull(request())
        // With the last location cleared, the only fix after resume is the new one.
        Fused.setLocation(null)
        game.resume()
        fix(1.0)
        waitFixes(2)
        // Resuming repeats INITIALIZED then RUNNING.
        assertEquals(listOf(INITIALIZED, RUNNING, STOPPED, INITIALIZED, RUNNING), statuses)
        assertEquals(listOf("48.8584,2.2945@true", "1.0,2.2945@true"), fixes)
    }

    @Test
    fun noPermission() {
        shadowOf(getApplication())
            .denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        create()
        p.onResume()
        // Without either permission, only PERMISSION_DENIED is reported and no request is made.
        assertEquals(listOf(PERMISSION_DENIED), statuses)
        assertNull(request())
    }

    @Test
    fun configure() {
        create()
        p.configureProvider(25f, 3000, 500)
        p.onResume()
        val r = request()!!
        // The interval also sets the fastest interval, the displacement passes through, and
        // priority stays high.
        assertEquals(3000L, r.interval)
        assertEquals(3000L, r.fastestInterval)
        assertEquals(25f, r.smallestDisplacement)
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, r.priority)
    }
}
