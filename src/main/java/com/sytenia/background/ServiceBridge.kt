package com.sytenia.background

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.sytenia.background.fitness.AndroidFitnessSample
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

// The length of time between downloading the settings from the Background Services Controller.
private const val milliSecondsInAMinute = 60000.0
/**
 * 1 * 24 * 60 * 60000 = 86,400,000 ms, which is one day.
 */
private const val timeBetweenSettingsDownloadInMilliSeconds = 1 * 24 * 60 * milliSecondsInAMinute.toInt()

// The tag used for logging and debugging.
private const val TAG = "ServiceBridge"

// Called from native code with the status of a fitness update.
// Notifies all pending callbacks with the status and then clears them.
private fun fitnessUpdateCallback(statusCode: Int) {
    Log.i(TAG, "fitnessUpdateCallback status: $statusCode")
    val fitnessStatus = FitnessUpdateStatus.from(statusCode)
    // Every callback registered before this status arrives gets the same status. The set is then
    // cleared, so each callback fires at most once.
    synchronized(callbacks) {
        for (callback in callbacks) {
            callback(fitnessStatus)
        }
        callbacks.clear()
    }
}

external private fun BGInitServiceController(context: Context, shutdownAfterSettingsDownload: Boolean): Boolean
external private fun BGStopServiceController()
external private fun BGProcessFitnessSamples(samples: Array<AndroidFitnessSample>)

private val main = Handler(Looper.getMainLooper())


fun processFitnessSamples(
    samples: Array<AndroidFitnessSample>,
    callback: (FitnessUpdateStatus) -> Unit
) {
    Log.i(TAG, "processFitnessSamples")
    // Registered before the native call, so a status delivered straight away is not missed.
    // Because this is a set, adding the same lambda instance twice still calls it once.
    synchronized(callbacks) {
        callbacks.add(callback)
    }
    BGProcessFitnessSamples(samples)
}

suspend fun initServiceController(context: Context, shutdownAfterSettingsDownload: Boolean = false): Boolean {

    return suspendCoroutine { continuation ->
        // Start the background service controller on the main thread.

        Log.i(TAG, "initServiceController")

        // The coroutine stays suspended until the main looper runs this block and resumes it with
        // the native result.
        main.post {
            val completed = BGInitServiceController(context, shutdownAfterSettingsDownload)
            continuation.resume(completed)
        }
    }
}

// Stop any pending operations and clean up resources.
fun stopServiceController() {
    // Stop the background service.
    Log.i(TAG, "stopServiceController")

    BGStopServiceController()
}

// Downloads the settings from the Background Services Controller if no download has been
// done in the last 24 hours.
suspend fun periodicSettingsDownload(context: Context) {
    val defaults = Defaults(context)
    val lastTimeSettingsDownload = defaults.lastTimeSettingsDownload
    val format =
        SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US)

    val timeNowInMilliSeconds = System.currentTimeMillis()
    Log.i(
        TAG, "Last settings download was on " + if (lastTimeSettingsDownload > 0)
            format.format(lastTimeSettingsDownload)
        else
            "never"
    )

    // abs makes a stored time in the future count as elapsed too. A stored 0 gives diff = now, so
    // the first download always runs. Downloaded 25 h ago: 90,000,000 >= 86,400,000, so it
    // downloads.
    val diff = abs(lastTimeSettingsDownload - timeNowInMilliSeconds)
    Log.i(TAG, "It has been " + diff / milliSecondsInAMinute + " minutes since the last settings download.")

    // If the difference in time between the current time and the last time settings were downloaded is more than 24 hours,
    // then download the settings again.
    if (diff >= timeBetweenSettingsDownloadInMilliSeconds) {
        Log.i(TAG, "Reporting to service controller for periodic settings download.")

        // The result is ignored, and the controller is asked to shut down once the settings are
        // downloaded.
        initServiceController(context, shutdownAfterSettingsDownload = true)
    }
}

/**
 * Shared by processFitnessSamples and fitnessUpdateCallback, and always accessed inside
 * synchronized(callbacks).
 */
private val callbacks = mutableSetOf<(FitnessUpdateStatus) -> Unit>()
