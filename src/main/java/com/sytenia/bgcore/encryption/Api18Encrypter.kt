/*
 * Encrypts short byte arrays with an RSA key pair held in the Android Key Store under the alias
 * "bg_token". The pair is loaded on first use and is generated only if no pair exists. encrypt
 * puts 12 random bytes in front of the data, encrypts the result with the public key, and returns
 * the random bytes alongside the ciphertext. decrypt uses the private key, checks that those 12
 * bytes come back unchanged and strips them, and returns null on any failure.
 */
package com.sytenia.bgcore.encryption

import android.content.Context
import android.security.KeyPairGeneratorSpec

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Arrays
import java.util.Date

import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

internal class Api18Encrypter(private val context: Context) : ByteArrayEncrypter {
  /**
   * A pair is built only when both the certificate's public key and the private key can be read;
   * otherwise a new pair replaces the entry.
   */
  private val keyPair by lazy {
    EncryptionKeyStore.getKeyPair() ?: generateAndStoreKey()
  }

  override fun encrypt(data: ByteArray): Pair<ByteArray, ByteArray> {
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, keyPair.public)

    val random = generateRandomBytes(12)

    // The whole input goes into one RSA block with PKCS#1 padding, so data plus 12 bytes must fit
    // within the key's modulus less the padding overhead, or doFinal throws.
    return Pair(random, cipher.doFinal(random + data))
  }

  override fun decrypt(aux: ByteArray, data: ByteArray): ByteArray? {
    return try {
      val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
      cipher.init(Cipher.DECRYPT_MODE, keyPair.private)
      val decrypted = cipher.doFinal(data)

      // A mismatch is thrown and then caught below, so it yields null like any other failure.
      if (!Arrays.equals(decrypted.take(12).toByteArray(), aux)) {
        throw IllegalStateException("Decrypted salt differs")
      }

      decrypted.drop(12).toByteArray()
    } catch (ignore: Exception) {
      return null
    }
  }

  private fun generateAndStoreKey(): KeyPair {
    val kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")

    val spec = KeyPairGeneratorSpec.Builder(context)
        .setAlias("bg_token")
        .setSerialNumber(BigInteger.ONE)
        .setSubject(X500Principal("CN=bg_token CA Certificate"))
        .setStartDate(Date(Long.MIN_VALUE))
        .setEndDate(Date(Long.MAX_VALUE))
        .build()

    kpg.initialize(spec)
    return kpg.generateKeyPair()
  }

  private fun generateRandomBytes(length: Int): ByteArray {
    val ba = ByteArray(length)
    SecureRandom().nextBytes(ba)
    return ba
  }
}
