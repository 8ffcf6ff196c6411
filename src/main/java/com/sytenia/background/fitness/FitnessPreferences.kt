/*
 * Keeps the fitness reader's state as typed properties, each stored under its own key with its own
 * default in one store named after the app package plus ".fitness"; queryFitnessData reads and
 * updates it, and reset clears it.
 */
package com.sytenia.background.fitness

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

/**
 * Manages preferences pertaining to the fitness reader.
 */
class FitnessPreferences(context: Context) {
    private val prefs = ContentProviderPreferences(context, context.packageName + ".fitness")
    var lastQuery: Long by prefs.delegate(0L)
    var currentNotificationId: Int by prefs.delegate(1)
    var queryCount: Int by prefs.delegate(0)
    var wakeCount: Int by prefs.delegate(0)
    var totalSteps: Int by prefs.delegate(0)
    var totalDistanceWalked: Float by prefs.delegate(0f)
    var totalCalories: Float by prefs.delegate(0f)
    var playgroundBuild: Boolean by prefs.delegate(false)

    fun reset() {
        prefs.clearPreferences()
    }
}
