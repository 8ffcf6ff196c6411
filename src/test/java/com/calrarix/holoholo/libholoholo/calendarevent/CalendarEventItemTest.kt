/*
 * Checks that the calendar helper turns a title and begin and end times into an edit intent for a
 * calendar event. The test builds a plain activity, calls the helper's AddEventItem method by
 * reflection on the instance obtained for that activity, and then reads the next activity the
 * shadow records as started.
 */
package com.calrarix.holoholo.libholoholo.calendarevent

import android.app.Activity
import android.content.Intent
import android.provider.CalendarContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarEventItemTest {
    @Test fun addEvent() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // In Kotlin, Long::class.java is the primitive long type, so this lookup matches a
        // (String, long, long) signature. Setting isAccessible lets the call go through even when
        // the method is not public.
        val add = CalendarEventItem::class.java.getDeclaredMethod("AddEventItem", String::class.java, Long::class.java, Long::class.java)
        add.isAccessible = true
        // A return value of 0 is the success result. The intent checked next must be the very next
        // activity started after this call.
        assertEquals(0, add.invoke(CalendarEventItem.getInstance(a), "Raid", 1000L, 2000L))
        val i = shadowOf(a).nextStartedActivity
        // Putting action, MIME type, title and both times in one list means a single failure
        // message shows every differing field. Missing times read as the default 0.
        assertEquals(listOf(Intent.ACTION_EDIT, "vnd.android.cursor.item/event", "Raid", 1000L, 2000L),
            listOf(i.action, i.type, i.getStringExtra(CalendarContract.Events.TITLE),
                i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0), i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)))
    }
}
