/*
 * Handles activity results from the sign-in and settings flows, and starts or stops the fitness
 * and awareness services at launch. Results are handled only while PermissionsManager.handler is
 * set. Sign-in code 13000 finishes sign-in and posts the native permission callback only on
 * failure. Settings codes 14000, 15000 and 16000 always post it. At launch, game data is cleared
 * once on the first launch, then each service runs only when Defaults configures it and all its
 * permissions are granted; otherwise it is shut down.
 */
package com.sytenia.background

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.sytenia.background.awareness.AwarenessDispatcher
import com.sytenia.background.fitness.FitnessJobDispatcher
import com.sytenia.background.permissions.PermissionsManager

private const val TAG = "Client"

external fun getServiceDebugNotificationFlag(): Boolean
private val serviceDebugNotificationFlag = false

/**
 * Native call whose return of 0 is the only case the code logs as a reported update.
 */
external internal fun bgPermissionsRequestCallback(): Int
external fun initializeClient(context: Context): Int

fun handleActivityResult(requestCode: Int, data: Intent?) {
    // With no handler the result is dropped entirely, including the finishSignIn call.
    val handler = PermissionsManager.handler ?: return

    when(requestCode) {
        // Google sign-in result
        13000 -> {
            val completedTask = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account : GoogleSignInAccount? = try {
                // A failed sign-in throws ApiException here, and the catch turns it into a null
                // account.
                completedTask.getResult(ApiException::class.java)
            } catch (e : ApiException) {
                Log.e(TAG, "Sign in failed: ${e.statusCode}.")
                null
            }

            // Called with a null account as well, so sign-in is finished on failure as well as on
            // success.
            PermissionsManager.finishSignIn(account)

            if (account == null) { // There was sign in error—report permission failure
                // Posted so that the native callback runs on the handler's thread rather than
                // here.
                handler.post {
                    if (bgPermissionsRequestCallback() == 0) {
                        Log.d(TAG, "Reported sign in permission failure to service")
                    }
                }
            }
        }

        // Returning from a settings screen
        14000,
        15000,
        16000 -> {
            handler.post {
                if (bgPermissionsRequestCallback() == 0) {
                    Log.d(TAG, "Reported settings screen permission update to service")
                }
            }
        }
    }
}

fun initializeBackgroundService(context: Context) {
    Log.d(TAG, "initializeBackgroundService")

    val prefs = ClientPreferences(context)
    // The flag is cleared right after the reset, so the reset happens only on the first launch.
    if (prefs.firstLaunch) {
        Log.i(TAG, "First launch.")

        // Clear out the game data on the first launch.
        GameData(context).reset()

        prefs.firstLaunch = false
    }

    // Configured services
    val defaults = Defaults(context)
    val serviceFlags = defaults.configuredServiceFlags

    val permsManager = PermissionsManager(context)

    // Fitness
    val fitnessAllowed = permsManager.allPermissionsGrantedFor(Services.FITNESS)
    val fitnessJobDispatcher = FitnessJobDispatcher(context)
    // A job that is configured but not permitted, or permitted but not configured, is unscheduled.
    if (serviceFlags.has(Services.FITNESS) && fitnessAllowed) {
        fitnessJobDispatcher.scheduleFitnessJob()
        fitnessJobDispatcher.triggerFitnessJob()
    } else {
        fitnessJobDispatcher.unscheduleFitnessJob()

        Log.i(TAG, "Fitness disabled, skipping Fitness service")
    }

    // Awareness
    val awarenessDispatcher = AwarenessDispatcher(context)
    val awarenessAllowed = permsManager.allPermissionsGrantedFor(Services.AWARENESS)
    if (serviceFlags.has(Services.AWARENESS) && awarenessAllowed) {
        awarenessDispatcher.startService()
    } else {
        awarenessDispatcher.shutdownService()
    }
}
