package com.sytenia.background.awareness

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import com.google.android.gms.location.ActivityRecognition

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Monitors activity updates from ActivityRecognition and passes each update to native code. Activity updates are
// driven via a BroadcastReceiver connected to an Intent.
class ActivityMonitor(private val context: Context): CoroutineScope,
    SharedPreferences.OnSharedPreferenceChangeListener {
    private val TAG = "ActivityMonitor"

    private val client = ActivityRecognition.getClient(context)
    private val receiver = ActivityMonitorReceiver()
    private val awarenessPreferences = AwarenessPreferences(context)

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default
    
    /**
     * Only the recent-activity key matters here; other preference writes are ignored. Updates
     * reach native code only while start has set a nonzero handle.
     */
    override fun onSharedPreferenceChanged(sharedPrefs: SharedPreferences?, key: String?) {
        if (key != AwarenessPreferences.RECENT_ACTIVITY_KEY) {
            return
        }

        // Use the activity suplied by the BroadcastReceiver, which is intercepted through the AwarenessPreferences
        // we use to communicate with it.
        if (this.handle == 0L) {
            return
        }

        val activity = awarenessPreferences.recentActivity ?: return
        Log.i(TAG, "Received ${activity.size} activity updates")
        
        // keys and confidence are parallel arrays: confidence[i] belongs to keys[i]. For example,
        // {7: 80, 3: 20} gives [7, 3] and [80, 20]. A missing value becomes 0.
        val keys = activity.keys.toIntArray()
        val confidence = keys.map { activity[it] ?: 0 }.toIntArray()
        
        updateActivities(this.handle, keys, confidence)
    }

    // start monitoring activity
    private var didLaunch: Boolean = false;
    private var handle: Long = 0L
    
    /**
     * The listener is registered on the caller's thread. The receiver and the update request are
     * set up later on Dispatchers.Default, so start returns before updates are requested.
     */
    fun start(handle: Long) {
        Log.i(TAG, "Starting activity monitor")
        this.handle = handle

        awarenessPreferences.prefs.registerOnSharedPreferenceChangeListener(this)

        launch {
            // Holding the same lock as stop keeps start and stop from interleaving. Each start
            // first removes earlier updates and the old receiver, so repeated starts leave a
            // single registration.
            synchronized(this@ActivityMonitor) {
                // A stop that came first has cleared the handle, so nothing is set up.
                if (this@ActivityMonitor.handle == 0L) {
                    return@synchronized
                }
                safelyRemoveActivityUpdates()

                // This is set before the request, so stop still tears down even if the request
                // fails.
                didLaunch = true

                Log.i(TAG, "Requesting activity updates")
                // (re)create pending intent
                buildReceiverIntent()

                // (re)register receiver
                safelyUnregisterReceiver()
                val filter = IntentFilter("com.sytenia.ActivityMonitor")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later, a runtime receiver must say whether it is exported. Not
                    // exported limits it to broadcasts from this app.
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(receiver, filter)
                }

                // The update interval is 5_000 ms.
                val task = client.requestActivityUpdates(5_000L, pendingIntent)
                task.await()
                if (task.isSuccessful) {
                    Log.i(TAG, "Successfully requested activity updates")
                }
            }
        }
    }

    private fun safelyRemoveActivityUpdates() {
        try {
            removeActivityUpdates()
        } catch (_: Exception) {
            Log.i(TAG, "Removing existing activity update failed")
        }
    }

    private fun removeActivityUpdates() {
        Log.i(TAG, "Removing activity updates")
        // We attempt to fulfill our stop responsibility here gracefully, but allow it to fail if Play Services cannot
        // process the request in time.
        val task = client.removeActivityUpdates(pendingIntent)
        // A timeout leaves the task unsuccessful and is only logged. Exceptions are absorbed by
        // safelyRemoveActivityUpdates.
        task.await(5000L)

        if (task.isSuccessful) {
            Log.i(TAG, "Successfully removed activity updates")
        } else {
            Log.e(TAG, "Removing activity updates timed out")
        }
    }

    private fun safelyUnregisterReceiver() {
        try {
            // Android throws if the receiver is not registered, as on the first start.
            context.unregisterReceiver(this.receiver)
        } catch (_: Exception) {
            Log.i(TAG, "Failed unregistering existing receiver")
        }
    }

    // stop monitoring activity
    fun stop() {
        Log.i(TAG, "Stopping activity monitor")
        // The handle is cleared before taking the lock, so the listener stops forwarding at once,
        // even while an in-flight start still holds it.
        this.handle = 0L

        awarenessPreferences.prefs.unregisterOnSharedPreferenceChangeListener(this)

        // stop blocks its caller until teardown is done. This can take up to 5000 ms while removal
        // waits on Play Services.
        runBlocking {
            synchronized (this@ActivityMonitor) {
                // A stop without a prior start, or a second stop, returns without touching Play
                // Services.
                if (!didLaunch) {
                    return@synchronized
                }
                didLaunch = false

                // remove existing monitors
                safelyRemoveActivityUpdates()

                // unregister the receiver
                safelyUnregisterReceiver()

                // clean up the pending intent
                cancelReceiverIntent()
            }
        }
    }

    // implemented in native code; receives the activity types and their confidences
    private external fun updateActivities(handle: Long, keys: IntArray, confidence: IntArray)

    // pending intent created against ActivityMonitorReceiver
    private var pendingIntent: PendingIntent? = null

    private fun cancelReceiverIntent() {
        if (this.pendingIntent != null) {
            this.pendingIntent!!.cancel()
            this.pendingIntent = null
        }
    }

    private fun buildReceiverIntent() {
        cancelReceiverIntent()
        val activityUpdateIntent = Intent("com.sytenia.ActivityMonitor").setPackage(context.packageName)
        // Each start cancels the previous PendingIntent and then rebuilds it with request code 0
        // and the same action. It is mutable, as activity recognition fills in its results.
        this.pendingIntent = PendingIntent.getBroadcast(context, 0, activityUpdateIntent, PENDING_INTENT_FLAGS)
    }
}
