/*
 * Runs one check against both encrypters, each with an emptied key store: a token must round-trip
 * through a second instance, every encryption must yield a new aux value, and one changed byte in
 * aux or data must make decrypt return null.
 */
package com.sytenia.bgcore.encryption

import com.sytenia.stubs.AndroidKeyStoreProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
internal class EncryptersTest {
  @Before fun setUp() {
    AndroidKeyStoreProvider.install()
    EncryptionKeyStore.clearKeyStore()
  }

  private fun check(make: () -> ByteArrayEncrypter) {
    val b = "token".toByteArray()
    val (aux, data) = make().encrypt(b)
    val e = make()
    assertArrayEquals(b, e.decrypt(aux, data))
    assertFalse(aux.contentEquals(e.encrypt(b).first))
    assertNull(e.decrypt(aux.copyOf().also { it[0]++ }, data))
    assertNull(e.decrypt(aux, data.copyOf().also { it[0]++ }))
  }

  @Test fun api23() = check { Api23Encrypter() }

  @Test fun api18() = check { Api18Encrypter(RuntimeEnvironment.getApplication()) }
}
