package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.location.ActivityRecognitionResult

class ActivityMonitorReceiver : BroadcastReceiver() {
    private val TAG = "ActivityMonitorReceiver"

    /**
     * Results are not handled here. They are handed to ActivityMonitor through
     * AwarenessPreferences, where its preference listener forwards them to native code.
     */
    override fun onReceive(c: Context?, i: Intent?) {
        if (c == null) {
            return
        }

        // It shouldn't be possible for c to be null, but it's possible if Android doesn't
        // behave. Just return silently when that happens - there's nothing to handle here.
        val awarenessPreferences = AwarenessPreferences(c)
        val intent = i ?: return

        // We transmit the received activities through AwarenessPreferences.
        if (!ActivityRecognitionResult.hasResult(intent)) {
            // Case: ActivityRecognition passed an empty intent
            Log.e(TAG, "Did not receive activity result")
            return
        }
        
        val activities = ActivityRecognitionResult.extractResult(intent)
        val activitiesMap = HashMap<Int, Int>()

        // If several probable activities share a type, the later confidence overwrites the earlier
        // one.
        activities.probableActivities.forEach { activity ->
            activitiesMap[activity.type] = activity.confidence
        }
        
        Log.i(TAG, "Reporting ${activitiesMap.size} activities")
        // An empty map is still written when the result lists no probable activities.
        awarenessPreferences.recentActivity = activitiesMap
    }
}
