/*
 * Runs one fitness job: starts recording, queries the recorded samples, then either ends the job
 * early or hands the samples on for processing. If recording fails or no data comes back, the job
 * finishes without a reschedule. Otherwise it logs the sample count, tries to set up the service
 * controller, and processes the samples.
 */
package com.sytenia.background.fitness

import com.firebase.jobdispatcher.JobParameters
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.sytenia.background.initServiceController
import com.sytenia.background.periodicSettingsDownload
import com.sytenia.background.processFitnessSamples
import com.sytenia.bgcore.Defaults
import com.sytenia.bgcore.keys.KeySafe
import kotlinx.coroutines.CoroutineScope

suspend fun FitnessJobService.startJobWork(
    scope: CoroutineScope,
    recorder: FitnessRecorder,
    account: GoogleSignInAccount,
    job: JobParameters
) {
    // A false result ends the job before any data is queried.
    val recordingSuccessful = recorder.startRecordingAllFitnessData(this, account)
    if (!recordingSuccessful) {
        logAndNotify("ABORT: startRecordingAllFitnessData failed.")
        jobFinished(job, /*wantsReschedule = */ false)
        return
    }

    val data = queryFitnessData(this, account)

    // With no samples, a settings download runs instead of a send, and the job still finishes
    // without a reschedule.
    if (data.isEmpty()) {
        logAndNotify("ABORT: No Fitness data to send.")
        logAndNotify("CHECK: Settings download?")
        periodicSettingsDownload(this)
        jobFinished(job, /*wantsReschedule = */ false)
        return
    }

    logAndNotify("Sending ${data.size} samples.",
        platformCallback = sendingSamplesCallback(this, data))

    // Samples are still processed even if the service controller fails to initialize.
    if (!initServiceController(this)) {
        val defaults = Defaults(this)
        val keySafe = KeySafe(this)
        val backgroundToken = keySafe.backgroundToken
        // Both a null and an empty token count as "EMPTY TOKEN"; the callback gets this status
        // string, not the token itself.
        val backgroundTokenStatus = if (backgroundToken == null || backgroundToken.isEmpty()) {
            "EMPTY TOKEN"
        } else {
            "VALID TOKEN"
        }
        logAndNotify("Failed to initialize serviceController.",
            platformCallback =
            failedInitCallback(defaults, backgroundTokenStatus)
        )
    }

    // The samples are passed as an array, with a callback tied to the caller's coroutine scope.
    processFitnessSamples(data.toTypedArray(), processSamplesCallback(this, scope))
}
