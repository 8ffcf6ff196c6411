package com.sytenia.bgcore.util

/**
 * Value type of a preference entry; it names the first path segment of the entry's URI.
 * PREFS addresses the whole preferences file.
 */
enum class ContentType {
    BOOLEAN,
    INT,
    LONG,
    FLOAT,
    STRING,
    PREFS
}
