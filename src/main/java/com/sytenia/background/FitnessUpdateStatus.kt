package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

/**
 * Status of a fitness update, as reported by native code through fitnessUpdateCallback.
 */
enum class FitnessUpdateStatus(val value: Int) {
    SUCCESS(0),
    FAILURE(1);

    companion object : EnumLookup<FitnessUpdateStatus, Int>(
        values().associateBy { it.value }
    )
}
