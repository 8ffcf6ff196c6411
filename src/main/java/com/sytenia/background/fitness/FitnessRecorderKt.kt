@file:JvmName("FitnessRecorderKt")

package com.sytenia.background.fitness

import android.util.Log

import com.google.android.gms.fitness.RecordingClient
import com.google.android.gms.fitness.data.DataType

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG = "BgModeFitRecorder"

/**
 * Exposes [RecordingClient.subscribe] for the given [DataType] as a suspending function.
 */
suspend fun RecordingClient.mySubscribe(dataType: DataType): Boolean = suspendCoroutine { cont ->
    subscribe(dataType)
            .addOnSuccessListener {
                Log.i(TAG, "Successfully subscribed to $dataType!")
                // Failures resume with false instead of throwing, so callers only ever get a
                // Boolean.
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
            .addOnSuccessListener { it ->
                Log.i(TAG, "Successfully listed subscriptions!")
                // Null entries and entries without a data type are dropped.
                val dataTypes = it.mapNotNull { it?.dataType }
                cont.resume(dataTypes)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to list subscriptions: $e.")
                // Null marks a failed listing, which callers can tell apart from an empty list of
                // subscriptions.
                cont.resume(null)
            }
}
