package com.sytenia.bgcore.util

/**
 * Helper class to map TValue to TEnum types values.
 */
open class EnumLookup<TEnum : Any, TValue>(private val map: Map<TValue, TEnum>) {
    /**
     * Unknown values throw rather than return null.
     */
    fun from(value: TValue): TEnum =
        map[value] ?: throw IllegalArgumentException("Could not construct enum with $value.")
}
