package com.sytenia.background.awareness

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferences of the awareness service, in a plain SharedPreferences file so that ActivityMonitor
 * can listen to the activity updates ActivityMonitorReceiver writes.
 */
class AwarenessPreferences(context: Context) {
    val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + ".awareness", Context.MODE_PRIVATE)

    companion object {
        const val RECENT_ACTIVITY_KEY = "recentActivity"
        private const val LAST_VISIT_TIME_KEY = "lastVisitTimeMs"
        private const val MIN_TIME_BETWEEN_VISITS_KEY = "minTimeBetweenVisitsMs"
        private const val PLAYGROUND_BUILD_KEY = "playgroundBuild"
    }

    /**
     * Latest activity confidences by activity type, stored as "type:confidence,..." text. Null
     * when nothing was received.
     */
    var recentActivity: Map<Int, Int>?
        get() {
            val text = prefs.getString(RECENT_ACTIVITY_KEY, null) ?: return null
            if (text.isEmpty()) {
                return emptyMap()
            }
            return text.split(",").associate {
                val (type, confidence) = it.split(":")
                type.toInt() to confidence.toInt()
            }
        }
        set(activity) {
            val editor = prefs.edit()
            if (activity == null) {
                editor.remove(RECENT_ACTIVITY_KEY)
            } else {
                val text = activity.entries.joinToString(",") { "${it.key}:${it.value}" }
                editor.putString(RECENT_ACTIVITY_KEY, text)
            }
            editor.apply()
        }

    /**
     * Time of the last visit ping; 0 means none yet.
     */
    var lastVisitTimeMs: Long
        get() = prefs.getLong(LAST_VISIT_TIME_KEY, 0L)
        set(value) = prefs.edit().putLong(LAST_VISIT_TIME_KEY, value).apply()

    /**
     * Visit pings closer together than this are skipped; 10 minutes by default.
     */
    var minTimeBetweenVisitsMs: Long
        get() = prefs.getLong(MIN_TIME_BETWEEN_VISITS_KEY, 10 * 60 * 1000L)
        set(value) = prefs.edit().putLong(MIN_TIME_BETWEEN_VISITS_KEY, value).apply()

    /**
     * Playground builds run without the plugin library.
     */
    var playgroundBuild: Boolean
        get() = prefs.getBoolean(PLAYGROUND_BUILD_KEY, false)
        set(value) = prefs.edit().putBoolean(PLAYGROUND_BUILD_KEY, value).apply()
}
