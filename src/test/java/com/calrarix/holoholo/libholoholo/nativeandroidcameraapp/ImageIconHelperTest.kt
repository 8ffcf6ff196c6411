/*
 * Defines the cases for the helper that reads a photo's EXIF orientation and, for rotated photos,
 * writes an "ICON_" copy beside it and reports that copy's path to the game. IconHelperCases
 * reaches each helper copy only through two abstract hooks, so one subclass per copy runs the same
 * cases, and ImageIconHelperTest binds them to ImageIconHelper. run writes a 40x20 JPEG, tags it,
 * calls the helper and returns the single reply. shape then decodes the icon that run reported.
 */
package com.calrarix.holoholo.libholoholo.nativeandroidcameraapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.support.v4.content.FileProvider
import com.unity3d.player.UnityPlayer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Both FileProviders keep their roots for the process; Robolectric gives each test new directories. */
internal fun forgetFileRoots() = listOf(FileProvider::class.java, androidx.core.content.FileProvider::class.java)
    .forEach { it.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() } }

/** The cases both ImageIconHelper copies must pass; each test subclass points them at its copy. */
@RunWith(RobolectricTestRunner::class)
abstract class IconHelperCases {
    abstract fun icon(path: String)
    abstract fun sample(o: BitmapFactory.Options, w: Int, h: Int): Int

    private lateinit var dir: File

    @Before fun setUp() {
        forgetFileRoots()
        // Each case's files go into this activity's external files dir.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).create().get()
        dir = UnityPlayer.currentActivity.getExternalFilesDir(null)!!
    }

    /** The message for a 40x20 photo with EXIF [orientation] (null: no tag). */
    private fun run(orientation: Int?): String {
        val f = File(dir, "p.jpg")
        // The photo is 40 wide and 20 high, so a quarter turn shows up as swapped sides.
        f.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // saveAttributes rewrites the file in place. A null orientation leaves the photo with no
        // tag at all.
        if (orientation != null) ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        UnityPlayer.clearMessages()
        icon(f.path)
        return UnityPlayer.sentMessages().single().also { assertEquals(listOf("Pic", "OnIcon"), it.take(2)) }[2]
    }

    /** Width and height of the icon written for [orientation] (legacy graphics keep no pixels to check). */
    private fun shape(orientation: Int): List<Int> {
        val path = run(orientation)
        // The icon goes in the same directory, named "ICON_" plus the source name, and the reply
        // gives its canonical path.
        assertEquals(File(dir, "ICON_p.jpg").canonicalPath, path)
        val b = BitmapFactory.decodeFile(path)
        return listOf(b.width, b.height)
    }

    /**
     * ROTATE_90 turns the 40x20 photo into a 20x40 icon.
     */
    @Test fun upright() = assertEquals(listOf(20, 40), shape(ExifInterface.ORIENTATION_ROTATE_90))

    @Test fun exifMapping() {
        assertEquals(listOf(40, 20), shape(ExifInterface.ORIENTATION_ROTATE_180))
        assertEquals(listOf(20, 40), shape(ExifInterface.ORIENTATION_ROTATE_270))
        // Deleting the leftover icon lets the final assertion show that the cases in the loop
        // write none.
        File(dir, "ICON_p.jpg").delete()
        for (o in listOf(ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_TRANSPOSE, null))
            // Normal, horizontal flip, transpose and a missing tag all reply with an empty string.
            // The "$o" message names the orientation that failed.
            assertEquals("$o", "", run(o))
        assertFalse(File(dir, "ICON_p.jpg").exists())
    }

    @Test fun failure() {
        // Making ICON_p.jpg a non-empty directory makes the icon write fail, which gives an
        // "error: " reply.
        File(dir, "ICON_p.jpg/x").mkdirs()
        assertTrue(run(ExifInterface.ORIENTATION_ROTATE_90).startsWith("error: "))
    }

    @Test fun sampleSize() {
        fun s(w: Int, h: Int) = sample(BitmapFactory.Options().apply { outWidth = w; outHeight = h }, 1024, 1024)
        // With a 1024x1024 target: 4000x3000 gives 2; 4096x5000 gives 4, doubling twice because
        // 5000/4 and 4096/4 still reach 1024; and 4000x1000 or 1000x4000 give 1, because one side
        // is under the target.
        assertEquals(listOf(2, 1, 2, 4, 1, 1), listOf(s(4000, 3000), s(1024, 1024), s(2048, 2048), s(4096, 5000), s(4000, 1000), s(1000, 4000)))
    }
}

class ImageIconHelperTest : IconHelperCases() {
    override fun icon(path: String) = ImageIconHelper.createImageIcon("Pic", "OnIcon", path)
    /**
     * Runs every inherited case against ImageIconHelper.
     */
    override fun sample(o: BitmapFactory.Options, w: Int, h: Int) = ImageIconHelper.calculateInSampleSize(o, w, h)
}
