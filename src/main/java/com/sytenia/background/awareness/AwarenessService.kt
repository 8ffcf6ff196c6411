/*
 * Runs as a foreground IntentService and turns incoming intents into calls on native awareness
 * functions, which are loaded from shared libraries in onCreate. Every intent first sends native
 * configuration to the main thread and waits for it, then dispatches on the action string. Most
 * action handlers go through processAction, which checks the network and starts the native
 * controller before running its block. gameData.awarenessServiceInitialized gates setup and reset,
 * and prefs stores the last visit time used for throttling. The companion enqueueWork drops
 * intents unless the awareness service flag is configured.
 */
package com.sytenia.background.awareness

import android.app.IntentService
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.sytenia.background.Defaults
import com.sytenia.background.GameData
import com.sytenia.background.GeofenceEvent
import com.sytenia.background.Notifier
import com.sytenia.background.Services
import com.sytenia.background.VisitEvent
import com.sytenia.background.permissions.PermissionsManager
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * IntentService handles queued intents one at a time on a worker thread, so the blocking waits
 * below keep each intent's work in order.
 */
class AwarenessService : IntentService("Awareness Service"), CoroutineScope {

    internal val TAG = "AwarenessService"

    // Components
    private val prefs: AwarenessPreferences by lazy { AwarenessPreferences(this) }
    private val locationManager: LocationManager by lazy { LocationManager(this) }
    private val permissionsManager: PermissionsManager by lazy { PermissionsManager(this) }
    private val networkReachability: NetworkReachability by lazy { NetworkReachability(this) }
    private val gameData: GameData by lazy { GameData(this) }
    /**
     * Makes startForeground run only once per service instance, even though onHandleIntent runs
     * once per intent.
     */
    private var foregrounded = false
    private lateinit var notifier: Notifier
    private lateinit var notification: Notification
    private val defaults: Defaults by lazy { Defaults(this) }
    /**
     * The configure and start native calls are posted to this main-looper handler, and the calling
     * coroutine suspends until the posted block resumes it.
     */
    private val main: Handler = Handler(Looper.getMainLooper())

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * Check permissions and if the service should be running
     * @return true or false whether the service can be started or not
     */
    private fun isServiceAvailable(): Boolean {
        // Both checks must pass, all permissions for AWARENESS and the configured service flag,
        // before the service counts as available.
        if (!permissionsManager.allPermissionsGrantedFor(Services.AWARENESS)) {
            Log.i(TAG, "Permissions not all granted. Service disabled.")
            return false
        }
        if (!defaults.configuredServiceFlags.has(Services.AWARENESS)) return false
        return true
    }

    /* Initial setup for the service */
    override fun onCreate() {
        super.onCreate()
        notifier = Notifier(this)
        val contentText = gameData.awarenessServiceNotificationMessage
        // Notification id 1 is the same id that onHandleIntent passes to startForeground.
        notification = notifier.createNotification(1, contentText) { }
        // The native libraries must be loaded before any external function is called, and onCreate
        // runs before both onHandleIntent and onDestroy.
        loadLibrary()
    }

    // Call into the native code and let it know that the service has configured itself;
    // use the resource from the provided Context to do that configuration.
    suspend fun configureAwarenessService(context: Context) = suspendCoroutine<Unit> { continuation ->
        Log.i(TAG, "configureAwarenessService")
        // Runs the native configuration on the main thread; the caller resumes only after it
        // returns.
        main.post {
            ConfigureAwarenessService(context)
            continuation.resume(Unit)
        }
    }

    // Call into the native code to start the awareness controller. Actions may be fired
    // after the controller has started, thus the suspend/continuation format we see here.
    suspend fun startAwarenessController() : Boolean = suspendCoroutine { continuation ->
        main.post {
            // The native Boolean becomes the suspended call's result, and false means the
            // controller failed to start.
            continuation.resume(StartAwarenessController())
        }
    }

    /**
     * onDestroy
     */
    override fun onDestroy() {
        Log.i(TAG, "onDestroy: stop awareness controller")
        // Stops the native controller whenever the service is destroyed, so each later intent must
        // start it again through processAction.
        StopAwarenessController()
        Log.i(TAG, "onDestroy: awareness controller stopped")
        super.onDestroy()
    }

    /**
     * onHandleIntent both initializes the service and also handles intents from other sources
     *
     * @param intent the received intent
     */
    override fun onHandleIntent(intent: Intent) {
        if (!foregrounded) {
            // On Android O and later a service launched with startForegroundService must call
            // startForeground promptly, so it happens before any other work.
            startForeground(1, notification)
            foregrounded = true
        }
        // runBlocking holds the worker thread until the suspended main-thread calls finish, so the
        // intent counts as handled only after its action completes.
        runBlocking {
            configureAwarenessService(this@AwarenessService)
            Log.i(TAG, "Received intent action: *${intent.action}*")
            when (intent.action) {
                "com.sytenia.StartAwarenessAction" -> startAwarenessService()
                "com.sytenia.FitnessUpdateAction" -> processFitnessUpdate()
                "com.sytenia.VisitAction" -> processVisit()
                "com.sytenia.GeofenceTransition" -> processGeofenceTransition(intent)
                "com.sytenia.ShutdownAwarenessAction" -> shutdownAwarenessService()
                "com.sytenia.ResetAwarenessAction" -> processReset()
                else -> Log.e(TAG, "Received unexpected intent: ${intent.action}")
            }
        }
    }

    /**
     * Returns without running block when the network is unreachable or the controller does not
     * start, and callers get no signal of this. In startAwarenessService that leaves
     * awarenessServiceInitialized false, so a later start intent tries setup again.
     */
    suspend fun processAction(block: () -> Unit) {
        Log.i(TAG, "processAction: Start awareness controller")
        if (!networkReachability.isNetworkReachable) {
            Log.e(TAG, "Network is not reachable")
            return
        }
        val result = startAwarenessController()
        if (!result) {
            Log.e(TAG, "Failed to start AwarenessController")
            return
        }
        Log.i(TAG, "processAction: execute action")
        block()
    }

    /* Well known actions on which the service reacts */
    suspend fun startAwarenessService() {
        Log.i(TAG, "start awareness service")
        if (!isServiceAvailable()) {
            Log.i(TAG, "Service not available. shutting down")
            // An unavailable service is fully torn down: visit monitoring stops, all geofences are
            // cleared and the initialized flag is reset.
            shutdownAwarenessService()
            return
        }
        // Nothing to do if the service is already initialized
        if (gameData.awarenessServiceInitialized) {
            Log.i(TAG, "Awareness service already initialized")
            return
        }
        // Visit monitoring starts before processAction, so it stays on even if the network check
        // or controller start then fails.
        locationManager.startMonitoringVisits()
        processAction {
            Log.i(TAG, "Performing awareness controller initial setup.")
            SetupAwarenessController()
            gameData.awarenessServiceInitialized = true
        }
    }

    fun shutdownAwarenessService() {
        Log.i(TAG, "shutdown awareness service")
        locationManager.stopMonitoringVisits()
        ClearAllGeofences()
        gameData.awarenessServiceInitialized = false
    }

    suspend fun processGeofenceTransition(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // An event carrying an error code is logged and dropped without reaching native code.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Geofence enter triggered because of error " +
                    "${geofencingEvent.errorCode}")
            return
        }
        // Only enter, exit and dwell map to a GeofenceEvent; any other transition code becomes
        // UNDEFINED and is rejected below.
        val geofenceTransition = when (geofencingEvent.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> GeofenceEvent.ENTERED
            Geofence.GEOFENCE_TRANSITION_EXIT -> GeofenceEvent.EXITED
            Geofence.GEOFENCE_TRANSITION_DWELL -> GeofenceEvent.DWELLED
            else -> GeofenceEvent.UNDEFINED
        }

        /* Handle error cases */
        if (geofenceTransition == GeofenceEvent.UNDEFINED) {
            Log.e(TAG, "Got undefined geofence transition " +
                    "${geofencingEvent.geofenceTransition}")
            return
        }
        // processAction runs once per triggering geofence, so two fences in one event mean two
        // network checks and two StartAwarenessController calls.
        for (geofence in geofencingEvent.triggeringGeofences) {
            processAction {
                GeofenceWakeup(geofence.requestId, geofenceTransition.value,
                        geofencingEvent.triggeringLocation.latitude,
                        geofencingEvent.triggeringLocation.longitude)
            }
        }

    }

    suspend fun processFitnessUpdate() {
        processAction {
            Log.i(TAG, "Received fitness update and triggering awareness.")
            FitnessUpdateReceived()
        }
    }

    suspend fun processVisit() {
        // Produces the current epoch time in milliseconds.
        val currentTimeMs = with(Calendar.getInstance()) {
            this.time = Date()
            this.timeInMillis
        }
        // Throttles visits. Example: with lastVisitTimeMs 1,000,000, minTimeBetweenVisitsMs
        // 600,000 and now 1,300,000, the gap of 300,000 is below the minimum, so this visit is
        // skipped.
        if (currentTimeMs - prefs.lastVisitTimeMs < prefs.minTimeBetweenVisitsMs) {
            Log.i(TAG, "Visit ping fired recently; skipping visit now.")
            return
        }
        // The timestamp is saved before processAction, so a visit dropped for lack of network
        // still starts a new throttle window.
        prefs.lastVisitTimeMs = currentTimeMs
        processAction {
            Log.i(TAG, "Firing visit ping")
            LocationVisit(VisitEvent.ARRIVED)
        }
    }

    suspend fun processReset() {
        Log.i(TAG, "Resetting awareness service.")
        // Reset applies only to an initialized service. Visit monitoring stops before the native
        // reset, and startAwarenessService then decides what runs next.
        if (gameData.awarenessServiceInitialized) {
            locationManager.stopMonitoringVisits()
            Log.i(TAG, "Reset awareness controller")
            ResetAwarenessController()
            Log.i(TAG, "Start awareness service")
            startAwarenessService()
        }
    }

    companion object {
        fun enqueueWork(context: Context, intent: Intent) {
            // Intents are dropped silently when AWARENESS is not among the configured flags;
            // permissions are checked later, inside startAwarenessService.
            if (!Defaults(context).configuredServiceFlags.has(Services.AWARENESS))
                return
            intent.setClass(context, AwarenessService::class.java)
            Log.i("AwarenessService", "Enqueueing work ${intent.action}")
            // startForegroundService is used from Android O on, and onHandleIntent must then call
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun enqueueWork(context: Context, action: String) {
            // Builds an explicit intent for the action and hands it to the other overload, which
            // applies the flag check.
            val intent = Intent(action, null, context, AwarenessService::class.java)
            Log.i("AwarenessService", "Enqueueing work $action")
            this.enqueueWork(context, intent)
        }
    }

    private fun loadLibrary() {
        // The plugin library is skipped on playground builds, while adventuresync is loaded in
        // every case.
        if (!prefs.playgroundBuild)
            System.loadLibrary("SyteNiaPlugin")
        System.loadLibrary("adventuresync")
    }

    /**
     * These are implemented in the libraries loaded by loadLibrary and are found through JNI
     * naming, so renaming them or changing their parameters must be matched on the native side.
     */
    private external fun StartAwarenessController() : Boolean
    private external fun StopAwarenessController()
    private external fun ConfigureAwarenessService(helpers: Context)
    private external fun FitnessUpdateReceived()
    private external fun SetupAwarenessController()
    private external fun LocationVisit(visitEvent: VisitEvent)
    private external fun GeofenceWakeup(wakeupId: String, geofenceEvent: Int,
                                        latitude: Double, longitude: Double)
    private external fun ResetAwarenessController()
    private external fun ClearAllGeofences()
}
