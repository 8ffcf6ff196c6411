package com.sytenia.nia.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.os.Looper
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.util.Collections.synchronizedList

@RunWith(RobolectricTestRunner::class)
class FusedLocationProviderTest {
    private val statuses = synchronizedList(mutableListOf<ServiceStatus>())
    private val fixes = synchronizedList(mutableListOf<String>())
    private lateinit var p: FusedLocationProvider

    @Before
    fun setUp() {
        Fused.reset()
        shadowOf(getApplication())
            .grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        p = FusedLocationProvider(getApplication())
        p.setListener(object : NianticLocationProvider.ProviderListener {
            override fun onProviderLocation(location: Location) {
                val onService = Looper.myLooper() == ContextService.getServiceLooper()
                fixes.add("${location.latitude}@$onService")
            }
            override fun onProviderStatus(status: ServiceStatus) { statuses.add(status) }
        })
    }

    private fun request(): LocationRequest? {
        val f = FusedLocationProvider::class.java.getDeclaredField("fusedListener")
        f.isAccessible = true
        return Fused.getLocationRequest(f.get(p) as LocationCallback)
    }

    private fun fix(lat: Double) = Fused.setLocation(Location("gps").apply { latitude = lat })

    private fun waitFixes(n: Int) {
        val end = System.currentTimeMillis() + 5000
        while (fixes.size < n && System.currentTimeMillis() < end) Thread.sleep(5)
    }

    @Test
    fun resumeFixesPause() {
        ContextService.resumeAll()
        assertEquals(listOf(INITIALIZED), statuses)
        val r = request()!!
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, r.priority)
        assertEquals(1000L, r.interval)
        assertEquals(0f, r.smallestDisplacement)
        fix(1.0)
        waitFixes(1)
        fix(2.0)
        waitFixes(2)
        assertEquals(listOf("1.0@true", "2.0@true"), fixes)
        ContextService.pauseAll()
        assertEquals(listOf(INITIALIZED, RUNNING, RUNNING, STOPPED), statuses)
        assertNull(request())
    }

    @Test
    fun noPermission() {
        shadowOf(getApplication())
            .denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        p.onResume()
        assertEquals(listOf(PERMISSION_DENIED), statuses)
        assertNull(request())
    }

    @Test
    fun configure() {
        p.configureProvider(25f, 3000, 500)
        p.onResume()
        val r = request()!!
        assertEquals(3000L, r.interval)
        assertEquals(3000L, r.fastestInterval)
        assertEquals(25f, r.smallestDisplacement)
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, r.priority)
    }
}
