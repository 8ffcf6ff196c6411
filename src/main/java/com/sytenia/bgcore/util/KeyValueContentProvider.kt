package com.sytenia.bgcore.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Serves the URIs of [ContentProviderUriBuilder], content://<authority>/<type>/<prefsName>/<key>,
 * from the SharedPreferences file named prefsName.
 */
class KeyValueContentProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * The cursor's only column is "value": one row with the value, or no row when the key has none.
     * Booleans read back as 1/0.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val cursor = MatrixCursor(arrayOf("value"))
        val value = prefs(uri).all[key(uri)]
        if (value != null) {
            cursor.addRow(arrayOf(if (value is Boolean) (if (value) 1 else 0) else value))
        }
        return cursor
    }

    /**
     * Stores values["value"] as the URI's type (a number sent to a string URI is stored as its text).
     * The "defaults" selection stores only when the key has no value yet.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val prefs = prefs(uri)
        val key = key(uri)
        if (selection == "defaults" && prefs.contains(key)) {
            return 0
        }
        val editor = prefs.edit()
        when (type(uri)) {
            ContentType.BOOLEAN -> editor.putBoolean(key, values!!.getAsBoolean("value"))
            ContentType.INT -> editor.putInt(key, values!!.getAsInteger("value"))
            ContentType.LONG -> editor.putLong(key, values!!.getAsLong("value"))
            ContentType.FLOAT -> editor.putFloat(key, values!!.getAsFloat("value"))
            ContentType.STRING -> editor.putString(key, values!!.getAsString("value"))
            ContentType.PREFS -> throw IllegalArgumentException("Cannot store a value at $uri")
        }
        editor.commit()
        return 1
    }

    /**
     * Removes the key, or clears the whole file for /prefs/<prefsName>/prefs.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val editor = prefs(uri).edit()
        if (type(uri) == ContentType.PREFS) {
            editor.clear()
        } else {
            editor.remove(key(uri))
        }
        editor.commit()
        return 1
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun getType(uri: Uri): String? = null

    private fun type(uri: Uri) = ContentType.valueOf(uri.pathSegments[0].uppercase())

    private fun prefs(uri: Uri): SharedPreferences =
            context!!.getSharedPreferences(uri.pathSegments[1], Context.MODE_PRIVATE)

    private fun key(uri: Uri): String = uri.pathSegments[2]
}
