/*
 * Reads five values from a preference store reached through a content provider; the setters are
 * private, so code outside this class can only read them.
 */
package com.sytenia.bgcore

import android.content.Context

import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

/**
 * Wrapper for the bgcore preferences store
 */
internal class Defaults(context: Context) {
  /**
   * The store name is the app's package name plus ".bgcore", so it differs for each package.
   */
  private val prefs =
      ContentProviderPreferences(context, context.packageName + ".bgcore")

  var hostPort: String by prefs.delegate("")
    private set
  var appVersion: Int by prefs.delegate(0)
    private set
  var authStatus: Int by prefs.delegate(0)
    private set
  var productName: String by prefs.delegate("")
    private set
  var productVersion: String by prefs.delegate("")
    private set
}
