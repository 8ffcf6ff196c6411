/*
 * Robolectric tests for the widget helpers, which read refresh times as string values through the
 * app's bgcore content provider, keep progress requests and responses as protobuf bytes under
 * named keys, and write files under the external "appwidget" directory. Placing widgets through
 * the shadow AppWidgetManager runs each provider's update. The tests check refresh timestamps,
 * request merging, response parsing, the update broadcast from refreshWidget and the read grants
 * given to home-screen apps.
 */
package com.calrarix.holoholo.libholoholo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.calrarix.holoholo.AdventureSyncProgress.*
import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncEggHatchingProgress.Status
import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncProgressRequest.WidgetType.BUDDY
import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncProgressRequest.WidgetType.EGG_INCUBATORS
import com.calrarix.holoholo.libholoholo.R
import com.calrarix.holoholo.libholoholo.appwidget.HomeWidgetHelper.*
import com.calrarix.holoholo.libholoholo.nativeandroidcameraapp.forgetFileRoots
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeWidgetHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = forgetFileRoots()

    /**
     * Creates n widgets of the given provider from the eggs layout and returns their ids; each
     * provider then sets its own label.
     */
    private fun place(c: Class<out AppWidgetProvider>, n: Int = 1) =
        shadowOf(AppWidgetManager.getInstance(app)).createWidgets(c, R.layout.eggs_widget, n).toList()

    private fun request() =
        AdventureSyncProgressRequest.parseFrom(getWidgetData(app, "progressUpdateRequest")).widgetTypesList

    private fun respond(b: ByteArray) = serializeWidgetData(app, "progressUpdateResponse", b)

    /**
     * One egg progress entry per given status, kept in the given order.
     */
    private fun response(vararg s: Status) = AdventureSyncProgressResponse.newBuilder().setEggIncubatorsProto(
        AdventureSyncEggIncubatorsProto.newBuilder().addAllEggsProgress(
            s.map { AdventureSyncEggHatchingProgress.newBuilder().setStatus(it).build() })).build()

    @Test fun refreshTime() {
        // Refresh times are whole seconds, so t is now in seconds and the check allows two seconds
        // to pass.
        val t = Date().time / 1000
        recordWidgetRefreshTime(app, 1)
        assertTrue(getWidgetRefreshTime(app, 1) - t in 0L..2L)
        // An unrecorded type reads 0, and recording types 1 and 2 leaves type 3 at 0.
        assertEquals(0L, getWidgetRefreshTime(app, 2))
        recordWidgetRefreshTime(app, 2)
        assertTrue(getWidgetRefreshTime(app, 2) >= t)
        assertEquals(0L, getWidgetRefreshTime(app, 3))
    }

    @Test fun valueColumnFoundByName() {
        // This provider puts "value" in the second column, so the reads pass only if the helper
        // finds the column by name.
        ShadowContentResolver.registerProviderInternal("${app.packageName}.bgcore.util.KeyValueContentProvider",
            object : ContentProvider() {
                override fun onCreate() = true
                override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                    MatrixCursor(arrayOf("key", "value")).apply { addRow(arrayOf(u.lastPathSegment, "42")) }
                override fun getType(u: Uri) = null
                override fun insert(u: Uri, v: ContentValues?) = null
                override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
                override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
            })
        assertEquals("42", getContentString(app, "k"))
        // It answers every key with 42, so the refresh time is parsed from that same string.
        assertEquals(42L, getWidgetRefreshTime(app, 1))
    }

    @Test fun widgetsOnUpdate() {
        place(EggsWidget::class.java)
        // Type 1 belongs to the eggs widget and type 2 to the buddy widget; each placement adds
        // its own request type.
        assertTrue(getWidgetRefreshTime(app, 1) > 0)
        assertEquals(listOf(EGG_INCUBATORS), request())
        place(BuddyWidget::class.java)
        assertTrue(getWidgetRefreshTime(app, 2) > 0)
        assertTrue(BUDDY in request())
    }

    @Test fun refreshWidget() {
        val eggs = place(EggsWidget::class.java, 2)
        // Types 2 and 5 have no placed widget yet, so no broadcast goes out.
        refreshWidget(app, intArrayOf(2, 5))
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        val buddy = place(BuddyWidget::class.java)
        // Clears the stored request and the buddy refresh time, so the asserts below show only
        // what refreshing type 1, given twice, writes.
        serializeWidgetData(app, "progressUpdateRequest", byteArrayOf())
        setContentValue(app, "buddyLastRefreshTime", "0")
        refreshWidget(app, intArrayOf(1, 1))
        shadowOf(Looper.getMainLooper()).idle()
        val i = shadowOf(app).broadcastIntents.single()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, i.action)
        assertEquals(app.packageName, i.`package`)
        // Only the eggs ids are targeted, in an order the test does not fix, hence both sides are
        // sorted.
        assertEquals(eggs.sorted(), i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.sorted())
        assertEquals(listOf(EGG_INCUBATORS), request())
        assertEquals(0L, getWidgetRefreshTime(app, 2))
        val shown = (eggs + buddy).map { (shadowOf(AppWidgetManager.getInstance(app)).getViewFor(it) as TextView).text }
        assertEquals(listOf(R.string.eggs_widget_label, R.string.eggs_widget_label, R.string.buddy_widget_label).map(app::getString), shown)
    }

    @Test fun widgetActive() {
        // A type is active only once a widget of it is placed.
        assertFalse(isWidgetActive(app, 1))
        place(EggsWidget::class.java)
        assertTrue(isWidgetActive(app, 1))
        assertFalse(isWidgetActive(app, 2))
        assertFalse(isWidgetActive(app, 3))
    }

    @Test fun progressRequestMerges() {
        setProgressRequest(app, EGG_INCUBATORS)
        setProgressRequest(app, BUDDY)
        setProgressRequest(app, EGG_INCUBATORS)
        assertEquals(listOf(EGG_INCUBATORS, BUDDY), request().sorted())
        // Bytes that do not parse as a request are replaced, not merged, by the next call.
        serializeWidgetData(app, "progressUpdateRequest", byteArrayOf(10, 5))
        setProgressRequest(app, BUDDY)
        assertEquals(listOf(BUDDY), request())
    }

    @Test fun progressResponse() {
        // Sixty statuses with UNSET every third; the helper returns the forty others in order.
        val s = (1..20).flatMap { listOf(Status.HATCHING, Status.UNSET, Status.HATCHED) }
        val r = response(*s.toTypedArray())
        respond(r.toByteArray())
        assertEquals(r, getProgressResponse(app))
        assertEquals(s.filter { it != Status.UNSET }, getEggsIncubatorsProto(app).map { it.status })
    }

    @Test fun progressResponseMissing() {
        assertNull(getProgressResponse(app))
        assertNull(getEggsIncubatorsProto(app))
        respond(response(Status.UNSET).toByteArray())
        // An all-UNSET response gives an empty list rather than null, while unparsable bytes give
        // a null response.
        assertEquals(0, getEggsIncubatorsProto(app).size)
        respond(byteArrayOf(10, 5))
        assertNull(getProgressResponse(app))
    }

    @Test fun widgetFile() {
        serializeWidgetFile(app, "w.bin", byteArrayOf(1, 2, 3))
        // The second write replaces the file rather than appending.
        serializeWidgetFile(app, "w.bin", byteArrayOf(4))
        assertArrayEquals(byteArrayOf(4), File(app.getExternalFilesDir("appwidget"), "w.bin").readBytes())
    }

    @Test fun grantUriAccess() {
        val homes = listOf("com.home.a", "com.home.b")
        for (p in homes) {
            val cn = ComponentName(p, "$p.Home")
            // Each activity answers MAIN with HOME and DEFAULT categories, so both packages count
            // as home-screen apps.
            shadowOf(app.packageManager).addActivityIfNotPresent(cn)
            shadowOf(app.packageManager).addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        val uri = Uri.parse("content://x/y")
        val grants = mutableListOf<List<Any>>()
        // The wrapper records grantUriPermission calls; one read grant per home package, in
        // registration order, is expected.
        grantUriAccess(object : ContextWrapper(app) {
            override fun grantUriPermission(p: String, u: Uri, f: Int) { grants.add(listOf(p, u, f)) }
        }, uri)
        assertEquals(homes.map { listOf(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }, grants)
    }
}
