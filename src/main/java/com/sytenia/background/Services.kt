/*
 * Configurable services as single-bit Long flags, UNSET being zero, with a value-to-entry lookup
 * map.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup
import com.sytenia.bgcore.util.LongFlag

enum class Services(override val value: Long) : LongFlag {
    UNSET(0),
    FITNESS(1L shl 0),
    AWARENESS(1L shl 1);

    companion object : EnumLookup<Services, Long>(
        values().associateBy { it.value }
    )
}
