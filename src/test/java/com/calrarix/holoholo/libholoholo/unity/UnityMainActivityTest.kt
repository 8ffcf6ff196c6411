/*
 * Tests the game's main activity: lifecycle forwarding to context services and the Appboy wrapper,
 * component lookup, routing of activity and permission results, image sharing through the
 * FileProvider, and the media-scanner broadcast. reset empties the static message and call records
 * and the FileProvider roots before each test. Hooks records which lifecycle callbacks reach a
 * ContextService.
 */
package com.calrarix.holoholo.libholoholo.unity

import android.app.Activity
import android.arch.lifecycle.Lifecycle.State
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.appboy.unity.AppboyUnityActivityWrapper
import com.calrarix.holoholo.libholoholo.nativeandroidcameraapp.forgetFileRoots
import com.calrarix.holoholo.libholoholo.unity.component.ContextServiceLifecycleComponent
import com.sytenia.nia.contextservice.ContextService
import com.unity3d.player.UnityPlayer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UnityMainActivityTest {
    /**
     * Hooks is created before the activity is built, and seen lists its callbacks in order.
     */
    class Hooks : ContextService(RuntimeEnvironment.getApplication()) {
        val seen = mutableListOf<String>()
        override fun onStart() { seen += "start" }
        override fun onResume() { seen += "resume" }
        override fun onPause() { seen += "pause" }
        override fun onStop() { seen += "stop" }
    }

    @Before fun reset() {
        UnityPlayer.clearMessages()
        AppboyUnityActivityWrapper.clearCalls()
        forgetFileRoots()
        ContextService.stopAll()  // an earlier test's activity may still be resumed
    }

    /**
     * ShadowLog keeps every log line for the whole test.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test fun lifecycle() {
        val hooks = Hooks()
        val c = Robolectric.buildActivity(UnityMainActivity::class.java).setup()
        val a = c.get()
        assertSame(a, UnityPlayer.currentActivity)
        assertEquals(State.RESUMED, a.lifecycle.currentState)
        assertTrue(a.getComponent(ContextServiceLifecycleComponent::class.java) is ContextServiceLifecycleComponent)
        // getComponent returns the component registered for a class and null for an unregistered
        // type.
        assertNull(a.getComponent(String::class.java))
        // Setting up the activity logs "initializeBackgroundService" under the "Client" tag.
        assertTrue("initializeBackgroundService" in logs("Client"))
        // A new intent between resume and pause is what puts NewIntent into the Appboy call list.
        c.newIntent(Intent()).pause()
        assertEquals(State.STARTED, a.lifecycle.currentState)
        c.stop()
        assertEquals(State.CREATED, a.lifecycle.currentState)
        c.destroy()
        assertEquals(State.DESTROYED, a.lifecycle.currentState)
        // The context service sees start, resume, pause and stop, and no create or destroy.
        assertEquals(listOf("start", "resume", "pause", "stop"), hooks.seen)
        assertEquals(listOf("Create", "Start", "Resume", "NewIntent", "Pause", "Stop").map { "on${it}Called" },
            AppboyUnityActivityWrapper.calls())
    }

    @Test fun results() {
        val a = Robolectric.buildActivity(UnityMainActivity::class.java).setup().get()
        // Request code 16000 is bound to the game object Obj and method OnResult.
        a.registerActivityCallback(16000, "Obj", "OnResult")
        a.onActivityResult(16000, Activity.RESULT_OK, null)
        a.onActivityResult(14000, Activity.RESULT_OK, null)
        a.onRequestPermissionsResult(15000, arrayOf(), intArrayOf())
        // Result messages are posted to the main looper, so it is idled before reading them.
        shadowOf(Looper.getMainLooper()).idle()
        // The 16000 result reaches Obj.OnResult with result code -1. The 15000 permission result
        // reaches AndroidPermissionService with its code as text. The 14000 result sends no game
        // message.
        assertEquals(listOf(listOf("Obj", "OnResult", "-1"), listOf("AndroidPermissionService", "OnPermissionDialogResponse", "15000")),
            UnityPlayer.sentMessages().map { it.toList() })
        // Two of these calls reach the background permission callback.
        assertEquals(2, logs("adventuresync").count { it == "bgPermissionsRequestCallback()" })
    }

    @Test fun share() {
        val a = Robolectric.buildActivity(UnityMainActivity::class.java).setup().get()
        val dir = a.getExternalFilesDir(null)!!
        fun send(code: Int, vararg names: String): Intent {
            // Files sit under the external files dir so the FileProvider can map them.
            a.shareImageFiles(code, names.map { File(dir, it).path }.toTypedArray())
            val started = shadowOf(a).nextStartedActivityForResult
            // The request code is passed through to startActivityForResult unchanged.
            assertEquals(code, started.requestCode)
            assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
            return started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals("image/jpeg", it.type) }
        }
        // The expected URI has authority packageName.fileprovider and path external_files/name.
        fun uri(name: String) = Uri.parse("content://${a.packageName}.fileprovider/external_files/$name")
        val one = send(1, "a.jpg")
        // One file gives ACTION_SEND with a single stream. Several files give ACTION_SEND_MULTIPLE
        // with the URIs in the given order.
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals(uri("a.jpg"), one.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        val many = send(2, "a.jpg", "b.jpg")
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action)
        assertEquals(listOf(uri("a.jpg"), uri("b.jpg")), many.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test fun gallery() {
        val a = Robolectric.buildActivity(UnityMainActivity::class.java).setup().get()
        a.updateGallery("/sdcard/p.jpg")
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.action)
        // The plain path is sent as a file: URI in a scan broadcast.
        assertEquals(Uri.parse("file:///sdcard/p.jpg"), sent.data)
    }
}
