/*
 * Wraps the Play services geofencing, fused location and activity recognition clients in blocking
 * calls, most of which report success as a Boolean. Each call waits on its Task through the await
 * extension at the end, so callers must run off the main thread, which currentLocation checks
 * explicitly. Geofence transitions are broadcast to AwarenessReceiver, and visit transitions to
 * VisitActivityReceiver. The latest fix lives in the shared companion lastKnownLocation, which
 * updateLocation writes and currentLocation reads.
 */
package com.sytenia.background.awareness

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.util.Log

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * TAG is declared at file level so the top-level extension functions below log under it too.
 */
private const val TAG = "LocationManager"

// Play services fills its results into these broadcasts, so they are mutable. ActivityMonitor's
// broadcast uses them too.
internal val PENDING_INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0

class LocationManager(private val context: Context): CoroutineScope {
    private val activityClient = ActivityRecognition.getClient(context)
    private val geofencingClient = LocationServices.getGeofencingClient(context)
    private val locationClient = LocationServices.getFusedLocationProviderClient(context)

    private val intent = Intent("com.sytenia.GeofenceTransition", null, context, AwarenessReceiver::class.java)

    companion object {
        // Holds latitude and longitude in degrees and is shared by every instance; it starts at
        // (0.0, 0.0) and only updateLocation overwrites it, after a successful fix.
        var lastKnownLocation = doubleArrayOf(0.0, 0.0)
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * A new PendingIntent is requested on each access, but the intent and request code 0 never
     * change, so every geofence added here reports through the same broadcast registration.
     */
    private val pendingIntent: PendingIntent
        get() = PendingIntent.getBroadcast(context, 0, intent, PENDING_INTENT_FLAGS)

    @SuppressLint("MissingPermission")
    fun addGeofence(
        identifier: String,
        latitudeDeg: Double,
        longitudeDeg: Double,
        radiusM: Double,
        dwellTimeMs: Long,
        onEnter: Boolean,
        onExit: Boolean
    ): Boolean {
        // Both masks are built by summing distinct bit flags. Example: onEnter true, onExit false
        // and dwellTimeMs 30000 give ENTER (1) + DWELL (4) = 5 for each mask.
        var transition = 0
        var initialTransitions = 0

        if (onEnter) {
            transition += Geofence.GEOFENCE_TRANSITION_ENTER
            initialTransitions += Geofence.GEOFENCE_TRANSITION_ENTER
        }

        if (onExit) {
            transition += Geofence.GEOFENCE_TRANSITION_EXIT
            initialTransitions += Geofence.GEOFENCE_TRANSITION_EXIT
        }

        if (dwellTimeMs > 0) {
            transition += Geofence.GEOFENCE_TRANSITION_DWELL
            initialTransitions += Geofence.GEOFENCE_TRANSITION_DWELL
        }


        // An expiration of -1 keeps the fence until it is removed, and the loitering delay only
        // has an effect when the DWELL bit was set above.
        val fence = Geofence.Builder()
            .setRequestId(identifier)
            .setCircularRegion(
                latitudeDeg,
                longitudeDeg,
                radiusM.toFloat()
            )
            .setTransitionTypes(transition)
            .setLoiteringDelay(dwellTimeMs.toInt())
            .setExpirationDuration(-1L)
            .build()

        Log.d(TAG, "Creating transition fence: $transition")

        val request = GeofencingRequest.Builder()
            .addGeofence(fence)
            .setInitialTrigger(initialTransitions)
            .build()

        // This waits with no timeout until Play services answers, and await turns a failure into
        // false.
        val task = geofencingClient.addGeofences(request, pendingIntent)

        if (task.await() == true) {
            Log.i(
                TAG,
                "Successfully added geofence ${identifier} at ($latitudeDeg, $longitudeDeg)"
            )

            return true
        }

        Log.e(
            TAG,
            "Failed to add geofence ${identifier} at ($latitudeDeg, $longitudeDeg)"
        )

        return false
    }

    fun clearGeofences(identifiers: Array<String>): Boolean {
        // The visit dwell fence is left in place; stopMonitoringVisits removes it.
        val filteredIdentifiers = identifiers.filterNot {
            it == "c4bbf68a-6fad-4ad9-911e-02e07cb19141"
        }.toList()
        // When the list held only the visit fence id, or nothing at all, this returns true without
        // contacting Play services. Example: ["a", visit id] removes just ["a"].
        if (filteredIdentifiers.isEmpty()) {
            Log.i(TAG, "No geofences to remove")
            return true
        }
        val task = geofencingClient.removeGeofences(filteredIdentifiers)
        if (task.await() == true) {

            Log.i(TAG, "Successfully cleared all geofences")
            return true
        }

        Log.e(TAG, "Failed to clear all geofences")
        return false
    }

    /**
     * Unlike clearGeofences, this does not filter out the visit fence id, so it can remove that
     * fence too.
     */
    fun clearGeofence(identifier: String): Boolean {
        val task = geofencingClient.removeGeofences(listOf(identifier))
        if (task.await() == true) {
            Log.i(TAG, "Successfully cleared geofence $identifier")

            return true
        }

        Log.e(TAG, "Failed to clear geofence $identifier")
        return false
    }

    @SuppressLint("MissingPermission")
    fun currentLocation(): DoubleArray {
        Log.i(TAG, "Called currentLocation()")
        // Tasks.await throws when it is called on the main thread, so this returns zeros instead
        // of waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.i(TAG, "Attempted to get location on main thread")
            // This should be called outside of main thread
            return doubleArrayOf(0.0, 0.0)
        }

        // The result is either the shared array that updateLocation just wrote, or a new zero pair
        // when no fix arrived.
        val didUpdate = locationClient.updateLocation()

        return if (didUpdate) {
            lastKnownLocation
        } else {
            doubleArrayOf(0.0, 0.0)
        }
    }

    fun startMonitoringVisits() {
        // These transitions report entering STILL and leaving WALKING.
        val transitions = listOf<ActivityTransition>(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build(),
        );

        val request = ActivityTransitionRequest(transitions)
        val activityIntent = Intent("com.sytenia.DetectedStillActivityAction", null, context, VisitActivityReceiver::class.java)
        // Request code 0 and this action and component must match in stopMonitoringVisits, which
        // rebuilds the same PendingIntent to cancel this registration.
        val activityPendingIntent = PendingIntent.getBroadcast(context, 0, activityIntent, PENDING_INTENT_FLAGS)

        // A timeout or failure is only logged, because this method returns nothing.
        val activityTask = activityClient.requestActivityTransitionUpdates(request, activityPendingIntent)
        if (activityTask.await(5000L)) { // Fail with timeout
            Log.i(TAG, "Successfully started visit monitoring")
        } else {
            Log.e(TAG, "Failed to start visit monitoring")
        }
    }

    fun stopMonitoringVisits() {
        Log.i(TAG, "Stop monitoring visits")
        val activityIntent = Intent("com.sytenia.DetectedStillActivityAction", null, context, VisitActivityReceiver::class.java)
        val activityPendingIntent = PendingIntent.getBroadcast(context, 0, activityIntent, PENDING_INTENT_FLAGS)

        // Both removals start before either is awaited, so they run in parallel, and each of the
        // two waits is capped at 5 s.
        val activityTask = activityClient.removeActivityTransitionUpdates(activityPendingIntent)
        // Removes, by id, the visit dwell fence that clearGeofences skips.
        val fenceTask = geofencingClient.removeGeofences(listOf("c4bbf68a-6fad-4ad9-911e-02e07cb19141"))

        if (activityTask.await(5000L)) { // Fail with timeout
            Log.i(TAG, "Successfully stopped visit monitoring")
        } else {
            Log.e(TAG, "Failed to stop visit monitoring")
        }

        if (fenceTask.await(5000L)) { // Fail with timeout
            Log.i(TAG, "Successfully removed visit dwell fence")
        } else {
            Log.e(TAG, "Failed to remove visit dwell fence")
        }
    }
}

/**
 * Checks location availability first, then reads the cached last location, waiting up to 5 s at
 * each step. Returns true only once a non-null fix has been stored in lastKnownLocation.
 */
@SuppressLint("MissingPermission")
fun FusedLocationProviderClient.updateLocation(): Boolean {
    val timeoutInMs = 5 * 1000L
    val locationAvailableTask = locationAvailability
    if (locationAvailableTask.await(timeoutInMs)) {
        // await returned true only if the task succeeded, so its result is set here.
        val availability = locationAvailableTask.result!!
        if (!availability.isLocationAvailable) {
            Log.e(TAG, "Location is not available")
            return false
        }
    } else {
        Log.e(TAG, "Location is not available: task failed")
        return false
    }

    val lastLocationTask = lastLocation
    if (lastLocationTask.await(timeoutInMs)) {
        // lastLocation yields null when no fix is cached, and that case falls through to the false
        // return.
        val location = lastLocationTask.result
        if (location != null) {
            LocationManager.lastKnownLocation = doubleArrayOf(location.latitude, location.longitude)
            return true
        }
    }
    Log.e(TAG, "Location timed out")
    return false
}

/**
 * Await a given task synchronously, for a given amount of time in milliseconds.
 * A value of 0 waits without a timeout.
 */
fun <T> Task<T>.await(milliseconds: Long = 0): Boolean {
    // Tasks.await rethrows a task failure as ExecutionException. That and a timeout both become
    // false; otherwise isSuccessful reports the outcome.
    try {
        if (milliseconds == 0L) {
            Tasks.await(this)
        } else {
            Tasks.await(this, milliseconds, TimeUnit.MILLISECONDS)
        }
    } catch (e: TimeoutException) {
        Log.e(TAG, "Task timed out: $e")
        return false
    } catch (e: ExecutionException) {
        Log.e(TAG, "Task failed: $e")
        return false
    }
    return isSuccessful
}
