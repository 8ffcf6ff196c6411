package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

/**
 * Status of one [Permissions] value. The Int value crosses to native code, and the companion maps
 * it back to its entry.
 */
enum class PermissionStatus(val value: Int) {
    UNKNOWN(0),
    DENIED(1),
    GRANTED_WHEN_IN_USE(2),
    GRANTED_ALWAYS(3);

    companion object : EnumLookup<PermissionStatus, Int>(
        values().associateBy { it.value }
    )
}
