/*
 * Encrypts byte arrays with AES-GCM using a 256-bit key held in the Android Key Store under
 * "bg_token". The key is fetched lazily and is generated on first use if absent. encrypt lets the
 * cipher choose a fresh IV and returns it with the ciphertext. decrypt rebuilds the cipher from
 * that IV and returns null on any failure, including a failed authentication tag check.
 */
package com.sytenia.bgcore.encryption

import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM encrypter with its key kept in the Android Key Store (API 23 and up)
 */
@TargetApi(Build.VERSION_CODES.M)
internal class Api23Encrypter : ByteArrayEncrypter {
  private val secretKey by lazy {
    EncryptionKeyStore.getSecretKey() ?: generateAndStoreKey()
  }

  override fun encrypt(data: ByteArray): Pair<ByteArray, ByteArray> {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, secretKey)

    // The IV is read before doFinal, and only after init has created it; the caller must store it
    // to decrypt later.
    return Pair(cipher.iv, cipher.doFinal(data))
  }

  override fun decrypt(aux: ByteArray, data: ByteArray): ByteArray? {
    return try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The 128-bit tag length must match the length used at encryption; wrong IV, tag or key all
      // end in null.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, aux))

      cipher.doFinal(data)
    } catch (ignore: Exception) {
      return null
    }
  }

  private fun generateAndStoreKey(): SecretKey {
    // This guard stops key generation below API 23, where KeyGenParameterSpec is unavailable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      throw UnsupportedOperationException("API level below 23.")
    }

    val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, EncryptionKeyStore.KEY_STORE_PROVIDER)

    // This alias is the same one the RSA encrypter uses, so only one kind of key can exist on a
    // device at a time.
    val keySpec = KeyGenParameterSpec.Builder("bg_token",
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build()

    keyGen.init(keySpec)
    return keyGen.generateKey()
  }
}
