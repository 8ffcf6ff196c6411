package com.sytenia.background.fitness

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.sytenia.background.FitnessSettings

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class FitnessRecorder : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    suspend fun startRecordingAllFitnessData(
            context: Context,
            account: GoogleSignInAccount
    ): Boolean {
        val recordingClient = Fitness.getRecordingClient(context, account)
        // A failed listing yields null, so no subscription is attempted and the result is false.
        val existingSubscriptions = recordingClient.myListSubscriptions()?.toHashSet()
                ?: return false
        // Only types not already subscribed are requested. If none are missing, all() on the empty
        // list returns true.
        return FitnessSettings.REQUIRED_DATA_TYPES.filter {
            !existingSubscriptions.contains(it)
        }.map {
            async {
                recordingClient.mySubscribe(it)
            }
        }.all {
            it.await()
        }
    }

}
