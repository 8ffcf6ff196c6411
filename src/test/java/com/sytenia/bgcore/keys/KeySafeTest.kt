/*
 * KeySafe keeps backgroundToken Base64-encoded under backgroundTokenData in the package's .bgcore
 * preferences; the tests check that the stored bytes hide the plain text and that anything
 * unreadable comes back null.
 */
package com.sytenia.bgcore.keys

import android.util.Base64
import com.sytenia.bgcore.encryption.EncryptionKeyStore
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.stubs.AndroidKeyStoreProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeySafeTest {
  private val c = RuntimeEnvironment.getApplication()
  private val prefs = ContentProviderPreferences(c, c.packageName + ".bgcore")

  @Before fun setUp() = AndroidKeyStoreProvider.install()

  @Test fun storesEncrypted() {
    KeySafe(c).backgroundToken = "secret-token"
    val raw = Base64.decode(prefs.getValue("backgroundTokenData", ""), 0)
    // ISO-8859-1 maps every byte to one char, so any ciphertext can be searched as a string.
    assertFalse(String(raw, Charsets.ISO_8859_1).contains("secret"))
    assertEquals("secret-token", KeySafe(c).backgroundToken)
    KeySafe(c).backgroundToken = null
    assertNull(KeySafe(c).backgroundToken)
  }

  @Test fun unreadableIsNull() {
    assertNull(KeySafe(c).backgroundToken)
    KeySafe(c).backgroundToken = "t"
    // The stored value remains but its key is gone, so it cannot be decrypted.
    EncryptionKeyStore.clearKeyStore()
    assertNull(KeySafe(c).backgroundToken)
    KeySafe(c).backgroundToken = "t"
    prefs.putValue("backgroundTokenData", "=")
    assertNull(KeySafe(c).backgroundToken)
  }
}
