/*
 * Keeps a set of single-bit flag enum constants as bits in a mutable Long. set, unset and modify
 * change value in place after checkValidFlag rejects flags with zero or several bits, while the or
 * operators build a new LongFlags and leave the receiver unchanged.
 */
package com.sytenia.bgcore.util

/**
 * Set of single-bit [LongFlag] enum values stored as a bit mask in a Long.
 */
class LongFlags<T>(var value: Long = 0) where T : Enum<T>, T : LongFlag {
    fun set(flag: T) {
        checkValidFlag(flag) {
            value = value or flag.value
        }
    }

    fun unset(flag: T) {
        checkValidFlag(flag) {
            // ANDing with the inverted bit clears only that bit and leaves the others as they
            // were.
            value = value and flag.value.inv()
        }
    }

    fun modify(
        flag: T,
        isSet: Boolean
    ) {
        checkValidFlag(flag) {
            if (isSet) {
                set(flag)
            } else {
                unset(flag)
            }
        }
    }

    fun has(flag: T) = (value and flag.value) != 0L

    infix fun or(other: T): LongFlags<T> = LongFlags<T>(this.value or other.value)

    infix fun or(other: LongFlags<T>): LongFlags<T> = LongFlags<T>(this.value or other.value)

    private inline fun <TReturn> checkValidFlag(
        flag: T,
        body: () -> TReturn
    ): TReturn {
        // A flag value of 0 or of 0b110 is rejected, so each accepted change touches exactly one
        // bit.
        if (flag.value.multipleBitsSet() || flag.value == 0L) {
            throw IllegalArgumentException()
        }
        return body()
    }
}

fun <T> LongFlag.or(other: T): LongFlags<T> where T : Enum<T>, T : LongFlag =
    LongFlags<T>(this.value or other.value)

/**
 * Lists the constants of T whose bit is present in value.
 */
private inline fun <reified T> LongFlags<T>.flags(): Array<T> where T : Enum<T>, T : LongFlag {
    return enumValues<T>().filter { this.has(it) }.toTypedArray()
}
