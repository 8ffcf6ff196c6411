package com.sytenia.background.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.sytenia.background.PermissionStatus
import com.sytenia.background.Permissions
import com.sytenia.background.Services
import com.sytenia.background.bgPermissionsRequestCallback
import com.sytenia.bgcore.util.LongFlags

private const val TAG = "PermissionsManager"

/**
 * Answers which permissions the background services need and whether they are granted.
 */
class PermissionsManager(private val context: Context) {
    init {
        handler = Handler(Looper.getMainLooper())
    }

    companion object {
        /**
         * Main-looper handler, set when a PermissionsManager is created. The native permission
         * callback runs on it.
         */
        var handler: Handler? = null

        /**
         * Ends the sign-in a permission request waits on. With an account the service is told
         * through the native callback; a null account does nothing more, since
         * handleActivityResult reports that failure.
         */
        fun finishSignIn(account: GoogleSignInAccount?) {
            if (account == null) {
                return
            }
            handler?.post {
                if (bgPermissionsRequestCallback() == 0) {
                    Log.d(TAG, "Reported sign in to service")
                }
            }
        }
    }

    /**
     * The permissions the given services need, OR-ed together: AWARENESS needs LOCATION and
     * ACTIVITY, FITNESS needs FITNESS.
     */
    fun permissionsRequired(services: Long): Long {
        val serviceFlags = LongFlags<Services>(services)
        val required = LongFlags<Permissions>()
        if (serviceFlags.has(Services.AWARENESS)) {
            required.set(Permissions.LOCATION)
            required.set(Permissions.ACTIVITY)
        }
        if (serviceFlags.has(Services.FITNESS)) {
            required.set(Permissions.FITNESS)
        }
        return required.value
    }

    /**
     * The [PermissionStatus] value of one [Permissions] value.
     */
    fun permissionStatus(permission: Long): Int {
        val status = when (Permissions.from(permission)) {
            Permissions.LOCATION -> locationStatus()
            Permissions.ACTIVITY -> activityStatus()
            Permissions.FITNESS ->
                if (fitnessAccount() != null) PermissionStatus.GRANTED_ALWAYS else PermissionStatus.DENIED
            Permissions.UNSET -> PermissionStatus.UNKNOWN
        }
        return status.value
    }

    /**
     * True when every permission the service needs is GRANTED_ALWAYS.
     */
    fun allPermissionsGrantedFor(service: Services): Boolean {
        val required = LongFlags<Permissions>(permissionsRequired(service.value))
        return Permissions.values()
            .filter { required.has(it) }
            .all { permissionStatus(it.value) == PermissionStatus.GRANTED_ALWAYS.value }
    }

    /**
     * The last signed-in account when it holds the Fit scopes, else null.
     */
    fun fitnessAccount(): GoogleSignInAccount? {
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return null
        val hasFitScopes = GoogleSignIn.hasPermissions(
            account,
            Scope(Scopes.FITNESS_ACTIVITY_READ),
            Scope(Scopes.FITNESS_LOCATION_READ)
        )
        return if (hasFitScopes) account else null
    }

    private fun locationStatus(): PermissionStatus {
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return PermissionStatus.DENIED
        }
        // Before API 29 the fine location permission also covers the background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return PermissionStatus.GRANTED_ALWAYS
        }
        return PermissionStatus.GRANTED_WHEN_IN_USE
    }

    private fun activityStatus(): PermissionStatus {
        // Activity recognition is a runtime permission from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            isGranted(Manifest.permission.ACTIVITY_RECOGNITION)) {
            return PermissionStatus.GRANTED_ALWAYS
        }
        return PermissionStatus.DENIED
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
