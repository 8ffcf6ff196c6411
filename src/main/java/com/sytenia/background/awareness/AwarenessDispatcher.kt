/*
 * Enqueues start and shutdown actions for AwarenessService. A start goes out only when the
 * awareness service is both set in the configured service flags and has all its permissions
 * granted; Defaults and PermissionsManager are built lazily on first check.
 */
package com.sytenia.background.awareness

import android.content.Context
import android.content.Intent
import android.util.Log

import com.sytenia.background.Defaults
import com.sytenia.background.Services
import com.sytenia.background.permissions.PermissionsManager

class AwarenessDispatcher(private val context: Context) {
    private val defaults by lazy {
        Defaults(context)
    }

    private val permissionsManager by lazy {
        PermissionsManager(context)
    }

    fun getServiceAvailable(): Boolean {
        if (!defaults.configuredServiceFlags.has(Services.AWARENESS)) {
            return false
        }

        if (!permissionsManager.allPermissionsGrantedFor(Services.AWARENESS)) {
            return false
        }

        return true
    }

    fun buildIntent(action: String): Intent {
        return Intent(action, null, context, AwarenessService::class.java)
    }

    fun startService() {
        if (!getServiceAvailable()) {
            Log.i("AwarenessDispatcher", "Awareness service not available")
            return
        }

        AwarenessService.enqueueWork(context, "com.sytenia.StartAwarenessAction")
    }

    /**
     * Shutdown skips the availability check, so it is still enqueued after the service was
     * disabled or a permission was revoked.
     */
    fun shutdownService() {
        AwarenessService.enqueueWork(context, "com.sytenia.ShutdownAwarenessAction")
    }
}
