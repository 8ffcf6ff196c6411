package com.sytenia.bgcore.encryption

/**
 * Encrypts byte arrays with a key kept on the device. encrypt returns (aux, data): aux is what
 * decrypt needs besides the data, e.g. an IV.
 */
internal interface ByteArrayEncrypter {
  fun encrypt(data: ByteArray): Pair<ByteArray, ByteArray>

  /**
   * Null when the data cannot be decrypted.
   */
  fun decrypt(aux: ByteArray, data: ByteArray): ByteArray?
}
