/*
 * Checks the preference wrappers: defaults come back before any write, writes are seen by new
 * instances, each reset clears only its own store, ContentProviderPreferences rejects value types
 * it does not handle, and both Defaults classes read stored values.
 */
package com.sytenia.bgcore.util

import com.sytenia.background.GameData
import com.sytenia.background.R
import com.sytenia.background.Services
import com.sytenia.background.fitness.FitnessPreferences
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
  private val c = RuntimeEnvironment.getApplication()

  /**
   * Four values of different types (Long, Int, Float, Boolean) in one list, so a single assertion
   * covers them.
   */
  private fun FitnessPreferences.all() = listOf(lastQuery, currentNotificationId, totalCalories, playgroundBuild)

  @Test fun readWriteClear() {
    val f = FitnessPreferences(c)
    val g = GameData(c)
    // currentNotificationId starts at 1, the others at zero or false.
    assertEquals(listOf(0L, 1, 0f, false), f.all())
    assertEquals(c.getString(R.string.bgmode_scanning_notification), g.awarenessServiceNotificationMessage)
    f.lastQuery = 5L; f.currentNotificationId = 7; f.totalCalories = 2.5f; f.playgroundBuild = true
    g.sendingFitnessUpdate = "u"
    assertEquals(listOf(5L, 7, 2.5f, true), FitnessPreferences(c).all())
    g.reset()
    assertEquals("", GameData(c).sendingFitnessUpdate)
    // GameData's reset leaves FitnessPreferences untouched.
    assertEquals(7, f.currentNotificationId)
    f.reset()
    assertEquals(listOf(0L, 1, 0f, false), f.all())
  }

  @Test fun removeAndBadType() {
    val p = ContentProviderPreferences(c, "x").putValue("s", "v")
    p.removePreference("s")
    assertEquals("d", p.getValue("s", "d"))
    // Double is refused for both get and put, even now that the key is missing.
    assertThrows(IllegalArgumentException::class.java) { p.getValue("s", 1.0) }
    assertThrows(IllegalArgumentException::class.java) { p.putValue("s", 1.0) }
  }

  @Test fun defaults() {
    val d = com.sytenia.background.Defaults(c)
    assertEquals(7 * 86400000L, d.maximumSampleAgeMilliseconds)
    d.configuredServiceFlags = LongFlags<Services>().apply { set(Services.AWARENESS) }
    val f = com.sytenia.background.Defaults(c).configuredServiceFlags
    assertTrue(f.has(Services.AWARENESS) && !f.has(Services.FITNESS))
    assertEquals(0, com.sytenia.bgcore.Defaults(c).appVersion)
    // bgcore Defaults reads appVersion from the same .bgcore store that KeySafe uses.
    ContentProviderPreferences(c, c.packageName + ".bgcore").putValue("appVersion", 3)
    assertEquals(3, com.sytenia.bgcore.Defaults(c).appVersion)
  }
}
