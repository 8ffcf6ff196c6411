package com.sytenia.bgcore.util

/**
 * Returns true if more than one bit of the value is set.
 */
fun Long.multipleBitsSet(): Boolean = (this and (this - 1)) != 0L

/**
 * Sums the selector's results over all elements as a Float.
 */
inline fun <T> Iterable<T>.sumByFloat(selector: (T) -> Float): Float {
    var sum: Float = 0.0f
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

/**
 * Only Exception is caught, so Errors still propagate. A thrown exception and a block that returns
 * null look the same to the caller.
 */
inline fun <reified T> tryOrNull(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        null
    }
}
