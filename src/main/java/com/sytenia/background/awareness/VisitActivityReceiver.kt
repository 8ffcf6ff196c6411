package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives activity transition broadcasts (the device came to rest) and asks AwarenessService to
 * process a visit.
 */
class VisitActivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }
        AwarenessService.enqueueWork(context, "com.sytenia.VisitAction")
    }
}
