package com.sytenia.background

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.LongFlags
import com.sytenia.bgcore.util.delegate

/**
 * Settings of the background services. The native service controller writes them through the
 * content provider; Kotlin reads them.
 */
class Defaults(context: Context) {
    /**
     * Kept in their own ".defaults" store under the package name.
     */
    private val prefs = ContentProviderPreferences(context, context.packageName + ".defaults")

    /**
     * Bit mask of the configured [Services]. 0 means no service is configured.
     */
    private var configuredServices: Long by prefs.delegate(0L)

    var configuredServiceFlags: LongFlags<Services>
        get() = LongFlags(configuredServices)
        set(flags) {
            configuredServices = flags.value
        }

    /**
     * 0 means the settings were never downloaded.
     */
    var lastTimeSettingsDownload: Long by prefs.delegate(0L)

    /**
     * Fitness samples older than this are not read; 7 days by default.
     */
    var maximumSampleAgeMilliseconds: Long by prefs.delegate(7 * 24 * 60 * 60 * 1000L)
    var acceptManualFitnessSamples: Boolean by prefs.delegate(false)
}
