package com.sytenia.background

import android.content.Context
import android.util.Log
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate
import java.io.File

private const val DATABASE_FILE = "792FB30D-3C11-4B1B-81F9-9402DDA5FAF7"
private const val TAG = "GameData"

/**
 * Manages and clears game data private to this game.
 */
class GameData(private val context: Context) {
    /**
     * Each package gets its own store, named after the package plus ".gameData". reset() clears
     * the whole store, including every delegated property below.
     */
    private val prefs = ContentProviderPreferences(
        context,
        context.packageName + ".gameData"
    )

    fun reset() {
        prefs.clearPreferences()
    }

    /**
     * Client preference: Fitness update being sent to the server.
     */
    var sendingFitnessUpdate by prefs.delegate("")

    /**
     * Client preference: Fitness update received from the server.
     */
    var receivedFitnessUpdate by prefs.delegate("")

    /**
     * Client preference: Awareness API initialization state.
     */
    var awarenessServiceInitialized by prefs.delegate(false)

    /**
     * Client preference: Last cluster refresh time.
     */
    var lastClusterRefreshDateMs by prefs.delegate(0L)

    /**
     * Client preference: Awareness Notification Message
     */
    var awarenessServiceNotificationMessage by prefs.delegate(context.getString(R.string.bgmode_scanning_notification))

    /**
     * Path of the game database file inside the app's private "database" directory.
     */
    fun getDatabasePath(): String {
        // getDir creates the directory if it is missing. Android prefixes its name with "app_",
        // giving <data dir>/app_database/DATABASE_FILE.
        val dbPath = context.getDir("database", Context.MODE_PRIVATE)
            .absolutePath + File.separatorChar + DATABASE_FILE

        Log.d(TAG, "Database path:$dbPath")
        return dbPath
    }
}
