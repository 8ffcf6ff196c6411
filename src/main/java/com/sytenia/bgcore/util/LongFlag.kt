package com.sytenia.bgcore.util

/**
 * An enum value that stands for one bit of a [LongFlags] mask.
 */
interface LongFlag {
    val value: Long
}
