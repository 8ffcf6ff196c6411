package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives geofence transition broadcasts and hands the intent, with its geofencing event, to
 * AwarenessService.
 */
class AwarenessReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        AwarenessService.enqueueWork(context, intent)
    }
}
