package com.sytenia.bgcore.keys

import android.content.Context
import android.os.Build
import android.util.Base64

import com.sytenia.bgcore.encryption.Api18Encrypter
import com.sytenia.bgcore.encryption.Api23Encrypter
import com.sytenia.bgcore.encryption.ByteArrayEncrypter
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.tryOrNull

/**
 * Keeps the background token encrypted in the bgcore preferences store, with a key kept in the
 * Android Key Store.
 */
class KeySafe(context: Context) {
  private val prefs =
      ContentProviderPreferences(context, context.packageName + ".bgcore")

  private val encrypter: ByteArrayEncrypter =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Api23Encrypter() else Api18Encrypter(context)

  /**
   * Null when no token is stored or it cannot be decrypted. Setting null removes the stored token.
   */
  var backgroundToken: String?
    get() = tryOrNull {
      val aux = prefs.getValue(TOKEN_AUX_KEY, "")
      val data = prefs.getValue(TOKEN_DATA_KEY, "")
      if (aux.isEmpty() || data.isEmpty()) {
        null
      } else {
        encrypter.decrypt(Base64.decode(aux, Base64.NO_WRAP), Base64.decode(data, Base64.NO_WRAP))
            ?.toString(Charsets.UTF_8)
      }
    }
    set(value) {
      if (value == null) {
        prefs.removePreference(TOKEN_AUX_KEY)
        prefs.removePreference(TOKEN_DATA_KEY)
      } else {
        val (aux, data) = encrypter.encrypt(value.toByteArray(Charsets.UTF_8))
        prefs.putValue(TOKEN_AUX_KEY, Base64.encodeToString(aux, Base64.NO_WRAP))
        prefs.putValue(TOKEN_DATA_KEY, Base64.encodeToString(data, Base64.NO_WRAP))
      }
    }

  private companion object {
    const val TOKEN_AUX_KEY = "backgroundTokenAux"
    const val TOKEN_DATA_KEY = "backgroundTokenData"
  }
}
