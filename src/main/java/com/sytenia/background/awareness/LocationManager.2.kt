package com.sytenia.background.awareness

import android.annotation.SuppressLint
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private const val TAG = "LocationManager"

/**
 * Blocks the calling thread for up to 5 seconds per task, two tasks in a row. Returns true only
 * when a non-null last location was stored in LocationManager.lastKnownLocation.
 */
@SuppressLint("MissingPermission")
fun FusedLocationProviderClient.updateLocation(): Boolean {
    val timeoutInMs = 5 * 1000L
    val locationAvailableTask = locationAvailability
    if (locationAvailableTask.await(timeoutInMs)) {
        // await returned true, so this task succeeded.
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
        val location = lastLocationTask.result
        if (location != null) {
            LocationManager.lastKnownLocation = doubleArrayOf(location.latitude, location.longitude)
            return true
        }
    }
    // Reached on timeout, on failure, or when no last location is known.
    Log.e(TAG, "Location timed out")
    return false
}

/**
 * Await a given task synchronously, for a given amount of time in milliseconds.
 * A value of 0 waits without a timeout.
 */
fun <T> Task<T>.await(milliseconds: Long = 0): Boolean {
    try {
        // With 0 the wait has no time limit.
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
    // Reached only after the task completed without throwing.
    return isSuccessful
}
