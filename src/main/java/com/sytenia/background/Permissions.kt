/*
 * Permission kinds as single-bit Long flags with UNSET as zero; the companion is built from a
 * value-to-entry map.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup
import com.sytenia.bgcore.util.LongFlag

enum class Permissions(override val value: Long) : LongFlag {
    UNSET(0),
    FITNESS(1L shl 0),
    LOCATION(1L shl 1),
    ACTIVITY(1L shl 2);

    companion object : EnumLookup<Permissions, Long>(
        values().associateBy { it.value }
    )
}
