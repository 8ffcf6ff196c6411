package com.sytenia.bgcore.encryption

import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey

import javax.crypto.SecretKey

/**
 * Access to the encryption keys in the Android Key Store: either an RSA pub/pri key pair
 * or a symmetric AES secret key, both under the same alias
 */
internal class EncryptionKeyStore {
  companion object {
    const val KEY_STORE_PROVIDER = "AndroidKeyStore"

    private val keyStore by lazy {
      // The Android Key Store must be loaded with null before it can be queried.
      KeyStore.getInstance(KEY_STORE_PROVIDER).apply { load(null) }
    }

    /**
     * If this exists on the device an AES secret key is returned
     */
    fun getSecretKey() : SecretKey? =
      (try { keyStore.getEntry("bg_token", null) } catch (ignore: Exception) { null }
          as? KeyStore.SecretKeyEntry)?.secretKey

    /**
     * If this exists on the device an RSA key pair is returned
     */
    fun getKeyPair(): KeyPair? {
      // Any lookup failure counts as no key, so callers generate a new one.
      val publicKey =
          try { keyStore.getCertificate("bg_token")?.publicKey } catch (ignore: Exception) { null }

      val privateKey =
          try { keyStore.getKey("bg_token", null) as? PrivateKey } catch (ignore: Exception) { null }

      // Both halves are needed, so a half-present pair is reported as absent.
      return if (publicKey != null && privateKey != null) {
        KeyPair(publicKey, privateKey)
      } else {
        null
      }
    }

    /**
     * Remove the keys from storage
     */
    fun clearKeyStore() {
      // Deletes whichever key is stored under the alias, so data encrypted with it can no longer
      // be decrypted.
      keyStore.deleteEntry("bg_token")
    }
  }
}
