/*
 * Reads and writes typed key-value preferences through the app's ContentResolver, addressing each
 * entry by a content URI built from the preference file name, the key and a type segment taken
 * from the value's runtime type. getValue first sends the caller's default to the provider as an
 * update marked with the selection "defaults", then queries the same URI and converts the "value"
 * column back to the requested type. putValue sends a plain update, and the two delete methods
 * target either one key or the whole file.
 */
package com.sytenia.bgcore.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri

class ContentProviderPreferences(
    private val context: Context,
    private val preferencesName: String
) {
    private val uriBuilder = ContentProviderUriBuilder(context)

    fun <T : Any> getValue(
        key: String,
        defaultValue: T
    ): T {
        // The default's runtime type picks both the URI type segment and the column reader, so
        // getValue("count", 0) reads an Int from an .../int/<name>/count URI; any type other than
        // Boolean, Int, Long, Float or String throws IllegalArgumentException.
        val contentType = mapToContentType(defaultValue)
        val queryUri = uriBuilder.createQueryUri(preferencesName, key, contentType)

        setDefaultValueForKey(queryUri, key, defaultValue, contentType)

        val cursor =
            context.contentResolver.query(queryUri, null, null, null, null, null)
        // A null cursor or one with no rows falls back to the caller's default, and the cursor is
        // closed before returning on either path.
        if (cursor != null && cursor.moveToFirst()) {
            val sqlTypeIndex = cursor.getColumnIndexOrThrow("value")

            @Suppress("UNCHECKED_CAST")
            val value = when (contentType) {
                // Booleans come back as an integer column, so only exactly 1 reads as true and any
                // other number reads as false.
                ContentType.BOOLEAN -> (cursor.getInt(sqlTypeIndex) == 1)
                ContentType.INT -> cursor.getInt(sqlTypeIndex)
                ContentType.LONG -> cursor.getLong(sqlTypeIndex)
                ContentType.FLOAT -> cursor.getFloat(sqlTypeIndex)
                ContentType.STRING -> cursor.getString(sqlTypeIndex)
                else -> throw IllegalArgumentException()
            } as T
            cursor.close()
            return value
        } else {
            cursor?.close()
            return defaultValue
        }
    }

    private fun <T : Any> setDefaultValueForKey(
        queryUri: Uri,
        key: String,
        defaultValue: T,
        contentType: ContentType
    ) {
        val value = ContentValues()
        value.put("key", key)
        when (contentType) {
            ContentType.BOOLEAN -> value.put("value", defaultValue as Boolean)
            ContentType.INT -> value.put("value", defaultValue as Int)
            ContentType.LONG -> value.put("value", defaultValue as Long)
            ContentType.FLOAT -> value.put("value", defaultValue as Float)
            ContentType.STRING -> value.put("value", defaultValue as String)
            else -> throw IllegalArgumentException()
        }
        // The "defaults" selection marks this write apart from the one in putValue, which passes
        // null.
        context.contentResolver.update(queryUri, value, "defaults", null)
    }

    private fun mapToContentType(value: Any) =
        when (value) {
            is Boolean -> ContentType.BOOLEAN
            is Int -> ContentType.INT
            is Long -> ContentType.LONG
            is Float -> ContentType.FLOAT
            is String -> ContentType.STRING
            else -> throw IllegalArgumentException()
        }

    fun <T : Any> putValue(
        key: String,
        value: T
    ): ContentProviderPreferences {
        val contentType = mapToContentType(value)
        val queryUri = uriBuilder.createQueryUri(preferencesName, key, contentType)

        val contentValue = ContentValues()
        contentValue.put("key", key)

        when (contentType) {
            ContentType.BOOLEAN -> contentValue.put("value", value as Boolean)
            ContentType.INT -> contentValue.put("value", value as Int)
            ContentType.LONG -> contentValue.put("value", value as Long)
            ContentType.FLOAT -> contentValue.put("value", value as Float)
            ContentType.STRING -> contentValue.put("value", value as String)
            else -> throw IllegalArgumentException()
        }

        context.contentResolver.update(queryUri, contentValue, null, null)
        // Returning this lets several putValue calls be chained.
        return this
    }

    /**
     * Deletes the preference item.
     *
     * @param key
     */
    fun removePreference(key: String) {
        // The INT type segment is used whatever type the key was stored with.
        val queryUri = uriBuilder.createQueryUri(preferencesName, key, ContentType.INT)
        context.contentResolver.delete(queryUri, null, null)
    }

    /**
     * Clears all preferences for entire prefs file
     */
    fun clearPreferences() {
        // The PREFS segment with the fixed key "prefs" addresses the whole preference file rather
        // than a single entry.
        val queryUri = uriBuilder.createQueryUri(preferencesName, "prefs", ContentType.PREFS)
        context.contentResolver.delete(queryUri, null, null)
    }
}
