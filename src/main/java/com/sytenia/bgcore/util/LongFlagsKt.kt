@file:JvmName("LongFlagsKt")

package com.sytenia.bgcore.util

/**
 * Combines two flags into a new set, e.g. 0b01 or 0b10 gives 0b11.
 */
fun <T> LongFlag.or(other: T): LongFlags<T> where T : Enum<T>, T : LongFlag =
    LongFlags<T>(this.value or other.value)

private inline fun <reified T> LongFlags<T>.flags(): Array<T> where T : Enum<T>, T : LongFlag {
    return enumValues<T>().filter { this.has(it) }.toTypedArray()
}
