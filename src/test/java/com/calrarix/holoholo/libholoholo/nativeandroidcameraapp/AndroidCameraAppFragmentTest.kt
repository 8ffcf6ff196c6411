/*
 * Exercises the fragment that asks a camera app for a photo and reports the outcome to the game as
 * one message. setUp makes ACTION_IMAGE_CAPTURE resolve to an activity. shoot adds the fragment,
 * takes the capture intent it started, writes bytes through the output URI, optionally recreates
 * the activity, delivers the result and returns the file with the reply. The tests check that
 * success reports the photo path, that cancel reports an empty string and removes the file, and
 * that only data starting with 0xFF 0xD8 passes when the result is -1.
 */
package com.calrarix.holoholo.libholoholo.nativeandroidcameraapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import com.calrarix.holoholo.libholoholo.unity.UnityMainActivity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AndroidCameraAppFragmentTest {
    private lateinit var a: Activity
    private lateinit var c: ActivityController<UnityMainActivity>

    @Before fun setUp() {
        // FileProvider roots outlive a test, but every Robolectric test gets new directories.
        // Clearing them first keeps the output URI pointing into this test's files directory.
        forgetFileRoots()
        c = Robolectric.buildActivity(UnityMainActivity::class.java).setup()
        a = c.get()
        val app = ApplicationInfo().apply { packageName = "cam" }
        // Registering an activity in package "cam" for ACTION_IMAGE_CAPTURE makes the package
        // manager report a camera app for the fragment to start.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Shot"; applicationInfo = app } })
    }

    /**
     * Adds the fragment as the game does, lets the camera write [bytes], recreates the activity if
     * [rotate], and answers [code]: (photo, message).
     */
    private fun shoot(code: Int, bytes: ByteArray? = null, rotate: Boolean = false): Pair<File, String> {
        // Messages from earlier shots are cleared so that single() below sees only this shot's
        // reply.
        UnityPlayer.clearMessages()
        val f = AndroidCameraAppFragment()
        // These arguments name the game object and method for the reply. The return line checks
        // they come back as the first two message parts.
        f.arguments = Bundle().apply { putString("gameObjectName", "Cam"); putString("callbackName", "OnShot") }
        a.fragmentManager.beginTransaction().add(f, "cam").commit()
        // Fragment commits and their start run on the main looper, so idling is what makes the
        // capture intent get started.
        shadowOf(Looper.getMainLooper()).idle()
        val shot = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        val uri = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${a.packageName}.fileprovider", uri.authority)
        // The provider serves the external files dir under "/external_files/". Removing that
        // prefix from a path such as "/external_files/poiSubmission/x.jpg" gives
        // "poiSubmission/x.jpg" relative to that dir. The canonical form is what the reply is
        // compared against.
        val photo = File(a.getExternalFilesDir(null), uri.path!!.removePrefix("/external_files/")).canonicalFile
        // The photo file already exists before any result arrives.
        assertTrue(photo.exists())
        // Writing through the content resolver plays the camera's part. With null bytes nothing is
        // written and the file stays empty.
        if (bytes != null) a.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        if (rotate) {
            // Recreating the activity mimics a rotation. The assertion requires that the new
            // activity does not start the camera a second time.
            a = c.recreate().get()
            assertNull(shadowOf(a).nextStartedActivityForResult)
        }
        // The result is delivered for the original capture intent, even on a recreated activity.
        shadowOf(a).receiveResult(shot, code, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Once it has replied, the fragment must have removed itself.
        assertNull(a.fragmentManager.findFragmentByTag("cam"))
        // Returns the photo and the third message part, which is the payload.
        return photo to UnityPlayer.sentMessages().single().also { assertEquals(listOf("Cam", "OnShot"), it.take(2)) }[2]
    }

    @Test fun capture() {
        // An 8x8 bitmap compressed at quality 90 yields real JPEG bytes.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val (photo, sent) = shoot(Activity.RESULT_OK, jpeg.toByteArray())
        assertEquals(photo.path, sent)
        assertEquals("poiSubmission", photo.parentFile!!.name)
        // The expected name is POISUBMIT_, then eight digits, an underscore, six digits, an
        // underscore, one or more digits, and .jpg.
        assertTrue(photo.name, photo.name.matches(Regex("POISUBMIT_\\d{8}_\\d{6}_\\d+\\.jpg")))
        val (rotated, rotatedSent) = shoot(Activity.RESULT_OK, jpeg.toByteArray(), rotate = true)
        assertEquals(rotated.path, rotatedSent)
        // Two files remain in poiSubmission, so the rotated shot neither replaces nor removes the
        // first one.
        assertEquals(2, rotated.parentFile!!.list()!!.size)
    }

    @Test fun cancel() {
        val (photo, sent) = shoot(Activity.RESULT_CANCELED)
        // A cancelled shot replies with an empty string, and its placeholder file is gone
        // afterwards.
        assertEquals("", sent)
        assertFalse(photo.exists())
    }

    @Test fun jpegMarker() {
        // bad is true when the reply is poi_image_format_error. Otherwise it requires the reply to
        // be the photo path and returns false.
        fun bad(code: Int, vararg b: Int) = shoot(code, b.map { it.toByte() }.toByteArray()).let {
            if (it.second == "poi_image_format_error") true else { assertEquals(it.first.path, it.second); false }
        }
        // With result -1, only 0xFF 0xD8 in that order passes. Reversed bytes, 0xFF 0xD9, the 0x89
        // 0x50 0x4E 0x47 prefix and an empty file are all rejected. With result 1, the empty file
        // still gets the path reply, so the format check applies only to -1.
        assertEquals(listOf(false, true, true, true, true, false),
            listOf(bad(-1, 0xFF, 0xD8), bad(-1, 0xD8, 0xFF), bad(-1, 0xFF, 0xD9), bad(-1, 0x89, 0x50, 0x4E, 0x47), bad(-1), bad(1)))
    }
}
