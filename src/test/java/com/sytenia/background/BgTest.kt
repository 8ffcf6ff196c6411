/*
 * Base for the background-library tests. Before each test it loads the native library, resets the
 * job dispatcher and the three Play Services shadows, and grants fine location, background
 * location and activity recognition. Helpers build and store a Google sign-in account, set the
 * configured-services flags, count native log lines, and pump the main looper while other threads
 * run.
 */
package com.sytenia.background

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.os.Looper
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zzp
import com.google.android.gms.common.Scopes
import com.sytenia.bgcore.util.LongFlags
import com.sytenia.stubs.playservices.ShadowActivityRecognitionClient
import com.sytenia.stubs.playservices.ShadowFusedLocationProviderClient
import com.sytenia.stubs.playservices.ShadowGeofencingClient
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

/** Host for the background tests: device state, native log and thread helpers. */
abstract class BgTest {
    /**
     * A getter, so it always returns the current test's application.
     */
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        System.loadLibrary("adventuresync")
        FirebaseJobDispatcher.reset()
        ShadowGeofencingClient.reset()
        ShadowActivityRecognitionClient.reset()
        ShadowFusedLocationProviderClient.reset()
        // Tests also call grant to undo an earlier deny.
        grant()
    }

    protected fun grant() = shadowOf(app).grantPermissions(
        ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)

    /**
     * A new account on each access, with expiration time 0 and the two fitness read scopes.
     */
    protected val fit get() = GoogleSignInAccount.zaa("{expirationTime:0,obfuscatedIdentifier:u,grantedScopes:" +
        "['${Scopes.FITNESS_ACTIVITY_READ}','${Scopes.FITNESS_LOCATION_READ}']}")

    // The sign-in store the library caches (Storage alone is read once per process).
    protected val signIns get() = zzp.zzd(app)

    /**
     * Stores fit under DEFAULT_SIGN_IN in signIns.
     */
    protected fun signIn() = signIns.zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, fit)

    protected fun configure(vararg s: Services) {
        // ORs the value of each service into one mask, so FITNESS with AWARENESS sets both
        // services' bits. No arguments gives 0.
        Defaults(app).configuredServiceFlags = LongFlags(s.fold(0L) { f, x -> f or x.value })
    }

    /** Calls of the native stand-in whose log holds [text]. */
    protected fun native(text: String) =
        ShadowLog.getLogsForTag("adventuresync").count { text in it.msg }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 5 ms for at most 10 s, idling the main looper between checks so work other
     * threads post there can run. When the limit passes, check throws IllegalStateException("timed
     * out").
     */
    protected fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(5)
        }
    }

    /** Runs [f] on a worker thread, as the native caller does. */
    protected fun <T> worker(f: () -> T): T {
        // runCatching carries any exception back to the test thread. Waiting through idleUntil
        // keeps the main looper running while the worker may depend on it.
        var r: Result<T>? = null
        val t = thread { r = runCatching(f) }
        idleUntil { !t.isAlive }
        return r!!.getOrThrow()
    }
}
