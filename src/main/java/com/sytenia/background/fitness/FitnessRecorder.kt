/*
 * Ensures the signed-in account has Google Fit recording subscriptions for every type in
 * FitnessSettings.REQUIRED_DATA_TYPES. startRecordingAllFitnessData lists existing subscriptions,
 * subscribes to each missing type in parallel and reports whether all requests succeeded. The
 * extension functions turn RecordingClient Task callbacks into suspending calls that resume with
 * false or null on failure instead of throwing.
 */
package com.sytenia.background.fitness

import android.content.Context
import android.util.Log

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.RecordingClient
import com.google.android.gms.fitness.data.DataType
import com.sytenia.background.FitnessSettings

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

private const val TAG = "BgModeFitRecorder"

class FitnessRecorder : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    suspend fun startRecordingAllFitnessData(
            context: Context,
            account: GoogleSignInAccount
    ): Boolean {
        val recordingClient = Fitness.getRecordingClient(context, account)
        // A failed listing (null) makes the whole call return false before any subscribing; the
        // hash set gives fast lookups in the filter.
        val existingSubscriptions = recordingClient.myListSubscriptions()?.toHashSet()
                ?: return false
        return FitnessSettings.REQUIRED_DATA_TYPES.filter {
            !existingSubscriptions.contains(it)
        }.map {
            // map launches every async block before any is awaited, so all missing types are
            // subscribed concurrently on Dispatchers.Default.
            async {
                recordingClient.mySubscribe(it)
            }
        }.all {
            // all stops at the first false and leaves later subscriptions running unawaited; with
            // no missing types the list is empty and the result is true.
            it.await()
        }
    }

}

/**
 * Exposes [RecordingClient.subscribe] for the given [DataType] as a suspending function.
 */
suspend fun RecordingClient.mySubscribe(dataType: DataType): Boolean = suspendCoroutine { cont ->
    subscribe(dataType)
            .addOnSuccessListener {
                Log.i(TAG, "Successfully subscribed to $dataType!")
                cont.resume(true)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to subscribe to $dataType: $e.")
                cont.resume(false)
            }
}

/**
 * Exposes [RecordingClient.listSubscriptions] as a suspending function.
 */
suspend fun RecordingClient.myListSubscriptions() = suspendCoroutine<List<DataType>?> { cont ->
    listSubscriptions(DataType.TYPE_ACTIVITY_SAMPLES)
            .addOnSuccessListener { subscriptions ->
                Log.i(TAG, "Successfully listed subscriptions!")
                // Only TYPE_ACTIVITY_SAMPLES subscriptions are queried, so other required types
                // are not found here; null entries are dropped.
                val dataTypes = subscriptions.mapNotNull { it?.dataType }
                cont.resume(dataTypes)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to list subscriptions: $e.")
                cont.resume(null)
            }
}
