/*
 * LongFlags keeps a Long bit set of LongFlag values; set, unset and modify reject the zero and
 * two-bit flags, and the enum lookups map raw numbers back to entries.
 */
package com.sytenia.bgcore.util

import com.sytenia.background.FitnessUpdateStatus
import com.sytenia.background.Services
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LongFlagsTest {
  enum class F(override val value: Long) : LongFlag { Z(0), A(1), B(2), C(4), AB(3) }

  @Test fun setUnsetHas() {
    val f = LongFlags<F>()
    // The value goes 1, then 5, then 7, then 3 when C is cleared, then 2 when A is cleared.
    f.set(F.A); f.set(F.C); f.modify(F.B, true); f.unset(F.C); f.modify(F.A, false)
    assertEquals(2L, f.value)
    // With only bit 2 set, has(AB) holds while has(A) and has(Z) do not.
    assertTrue(f.has(F.B) && f.has(F.AB))
    assertFalse(f.has(F.A) || f.has(F.Z))
  }

  @Test fun badFlagThrows() {
    val f = LongFlags<F>(5)
    for (x in listOf(F.Z, F.AB)) {
      listOf<(F) -> Unit>(f::set, f::unset, { f.modify(it, true) })
          .forEach { assertThrows(IllegalArgumentException::class.java) { it(x) } }
    }
    assertEquals(5L, f.value)
  }

  @Test fun or() {
    assertEquals(7L, (F.A.or(F.C) or F.B).value)
    assertEquals(7L, (LongFlags<F>(1) or LongFlags<F>(6)).value)
  }

  @Test fun lookup() {
    assertEquals(Services.AWARENESS, Services.from(2L))
    assertEquals(FitnessUpdateStatus.FAILURE, FitnessUpdateStatus.from(1))
    assertThrows(IllegalArgumentException::class.java) { Services.from(4L) }
  }
}
