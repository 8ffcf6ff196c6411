package com.sytenia.background

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

/**
 * Preferences of the background client, in their own ".client" store under the package name.
 */
class ClientPreferences(context: Context) {
    private val prefs = ContentProviderPreferences(context, context.packageName + ".client")

    /**
     * True until the client has run once.
     */
    var firstLaunch: Boolean by prefs.delegate(true)
}
