/*
 * Feeds Firebase RemoteMessage bundles to the push service and inspects the notification posted
 * under id 1. push builds a fresh service per message, so each message sees the process importance
 * set by process at that moment. setUp marks the app as a service-importance process and clears
 * Helpshift's recorded pushes. The tests cover text taken from "m" or from a string resource named
 * by "t", the "i" extra, URL links, the 100-character big-text threshold, uninstall tracking,
 * foreground suppression and the Helpshift handover.
 */
package com.calrarix.holoholo.libholoholo.pushnotifications

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
import android.app.Notification
import android.app.Notification.EXTRA_BIG_TEXT
import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.appboy.push.AppboyNotificationUtils.UNINSTALL_TRACKING_KEY
import com.calrarix.holoholo.libholoholo.R
import com.google.firebase.messaging.RemoteMessage
import com.helpshift.HelpshiftUnity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationListenerServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Replaces the processes ActivityManager reports with one process named p. Its importance
     * decides whether the app counts as foreground.
     */
    private fun process(importance: Int, p: String = app.packageName) =
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(RunningAppProcessInfo(p, 1, arrayOf(p)).also { it.importance = importance }))

    @Before fun setUp() {
        HelpshiftUnity.clearPushes()
        process(IMPORTANCE_SERVICE)
    }

    private fun push(vararg kv: Pair<String, String>): Notification? {
        val b = Bundle()
        kv.forEach { b.putString(it.first, it.second) }
        Robolectric.buildService(NotificationListenerService::class.java).create().get()
            .onMessageReceived(RemoteMessage(b))
        // The shadow keeps posted notifications, so a null here is meaningful only before anything
        // has been posted in a test. Each test orders its assertions accordingly.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    }

    /**
     * Extras are CharSequences, converted to String for comparison. An absent key gives null.
     */
    private fun Notification.x(k: String) = extras.getCharSequence(k)?.toString()
    /**
     * savedIntent is the intent the notification's PendingIntent would start.
     */
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent

    @Test fun textBecomesNotification() {
        val n = push("m" to "Your egg hatched", "i" to "42")!!
        // The title comes from a resource, the text from "m", and a short message gets no big
        // text.
        assertEquals(app.getString(R.string.notification_title), n.x(Notification.EXTRA_TITLE))
        assertEquals("Your egg hatched", n.x(EXTRA_TEXT))
        assertNull(n.x(EXTRA_BIG_TEXT))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(launch.component, n.opens().component)
        // Tapping opens the launcher activity and forwards "i" as a string extra. The next line
        // shows that a push without "i" still opens it.
        assertEquals("42", n.opens().getStringExtra("i"))
        assertEquals(launch.component, push("m" to "No id")!!.opens().component)
    }

    @Test fun messageSource() {
        // A "t" naming no string resource, or a push with neither "m" nor "t", posts nothing.
        assertNull(push("t" to "no_such_string", "i" to "1"))
        assertNull(push("i" to "1"))
        val t = push("t" to "bgmode_scanning_notification", "i" to "1")!!
        assertEquals(app.getString(R.string.bgmode_scanning_notification), t.x(EXTRA_TEXT))
        // When both keys are present, "m" wins over "t".
        assertEquals("own", push("m" to "own", "t" to "app_name", "i" to "1")!!.x(EXTRA_TEXT))
    }

    @Test fun urlOpensBrowser() {
        val i = push("m" to "News at https://example.com/a today")!!.opens()
        assertEquals(Intent.ACTION_VIEW, i.action)
        // A URL inside the text makes the tap an ACTION_VIEW of just that URL.
        assertEquals("https://example.com/a", i.dataString)
        assertEquals("http://www.example.org/b", push("m" to "See www.example.org/b")!!.opens().dataString)
    }

    @Test fun bigTextFrom100Chars() {
        assertNull(push("m" to "a".repeat(99), "i" to "1")!!.x(EXTRA_BIG_TEXT))
        // Big text starts at exactly 100 characters, so 99 gets none and 100 gets the full text.
        assertEquals("b".repeat(100), push("m" to "b".repeat(100), "i" to "1")!!.x(EXTRA_BIG_TEXT))
    }

    @Test fun uninstallTrackingDropped() {
        // The uninstall-tracking key suppresses the notification even when text is present.
        assertNull(push(UNINSTALL_TRACKING_KEY to "true", "m" to "x", "i" to "1"))
    }

    @Test fun foregroundShowsNothing() {
        process(IMPORTANCE_FOREGROUND)
        // While the app's own process is foreground, nothing is shown and even a Helpshift push is
        // not handed over.
        assertNull(push("origin" to "helpshift", "m" to "x", "i" to "1"))
        assertTrue(HelpshiftUnity.pushes().isEmpty())
        process(IMPORTANCE_FOREGROUND, "com.other")
        // The importance of another package's process does not count.
        assertNotNull(push("m" to "x", "i" to "1"))
    }

    @Test fun helpshiftPushHandedOver() {
        val data = mapOf("origin" to "helpshift", "alert" to "Reply")
        // A Helpshift push posts nothing and reaches HelpshiftUnity as the complete key-value map.
        assertNull(push(*data.toList().toTypedArray()))
        assertEquals(listOf(data), HelpshiftUnity.pushes())
    }
}
