package com.sytenia.background.fitness

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.sytenia.background.FitnessUpdateStatus
import com.sytenia.background.GameData
import com.sytenia.background.Notifier
import com.sytenia.background.awareness.AwarenessService
import com.sytenia.background.getServiceDebugNotificationFlag
import com.sytenia.background.periodicSettingsDownload
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.bgcore.Defaults
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

private const val TAG = "FitnessJobService"

/**
 * Runs the fitness job: records, reads and sends the fitness samples (see [startJobWork]).
 */
class FitnessJobService : JobService(), CoroutineScope {

    private val scopeJob = Job()

    override val coroutineContext: CoroutineContext
        get() = scopeJob + Dispatchers.Default

    private val prefs: FitnessPreferences by lazy { FitnessPreferences(this) }

    /**
     * The job last started, which the callback from [processSamplesCallback] finishes.
     */
    internal lateinit var currentJob: JobParameters

    override fun onCreate() {
        super.onCreate()
        loadLibrary()
    }

    override fun onStartJob(job: JobParameters): Boolean {
        val account = PermissionsManager(this).fitnessAccount()
        // Without the fitness sign-in there is nothing to read; the job ends without a
        // reschedule.
        if (account == null) {
            Log.i(TAG, "No fitness account, finishing job ${job.tag}.")
            jobFinished(job, /*wantsReschedule = */ false)
            return false
        }
        currentJob = job
        // The service's scope, not the launched coroutine's, so that work started by the native
        // fitness callback still runs after startJobWork has returned.
        launch { startJobWork(this@FitnessJobService, FitnessRecorder(), account, job) }
        return true
    }

    override fun onStopJob(job: JobParameters): Boolean {
        scopeJob.cancelChildren()
        return false
    }

    /**
     * Logs the message and runs the callback. With the service debug notification flag on, the
     * message is also posted as a notification, each under a new id.
     */
    fun logAndNotify(message: String, platformCallback: (() -> Unit)? = null) {
        Log.i(TAG, message)
        platformCallback?.invoke()
        if (getServiceDebugNotificationFlag()) {
            val id = prefs.currentNotificationId
            val notification = Notifier(this).createNotification(id, message) {}
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(id, notification)
            prefs.currentNotificationId = id + 1
        }
    }

    private fun loadLibrary() {
        // As in AwarenessService: the plugin library is skipped for playground builds;
        // adventuresync always loads.
        if (!prefs.playgroundBuild)
            System.loadLibrary("SyteNiaPlugin")
        System.loadLibrary("adventuresync")
    }
}

/**
 * Records in [GameData.sendingFitnessUpdate] how many samples are being sent, and when.
 */
fun sendingSamplesCallback(context: Context, samples: List<AndroidFitnessSample>): () -> Unit = {
    GameData(context).sendingFitnessUpdate = "${samples.size} samples @ ${Date()}"
}

/**
 * Logs the bgcore defaults and the background token status after the service controller failed
 * to initialize.
 */
internal fun failedInitCallback(defaults: Defaults, tokenStatus: String): () -> Unit = {
    Log.e(TAG, "hostPort: ${defaults.hostPort}, appVersion: ${defaults.appVersion}, " +
            "authStatus: ${defaults.authStatus}, productName: ${defaults.productName}, " +
            "productVersion: ${defaults.productVersion}, token: $tokenStatus")
}

/**
 * Returns the callback for the native fitness update status: it records the status in
 * [GameData.receivedFitnessUpdate], tells the awareness service, runs the periodic settings
 * download in [scope] and then finishes the service's current job.
 */
fun processSamplesCallback(
    service: FitnessJobService,
    scope: CoroutineScope
): (FitnessUpdateStatus) -> Unit {
    val job = service.currentJob
    return { status ->
        Log.i(TAG, "Fitness update status: $status")
        GameData(service).receivedFitnessUpdate = "$status @ ${Date()}"
        AwarenessService.enqueueWork(service, "com.sytenia.FitnessUpdateAction")
        scope.launch {
            periodicSettingsDownload(service)
            service.jobFinished(job, /*wantsReschedule = */ false)
        }
    }
}
