package com.sytenia.background

/**
 * Visit event passed to native code.
 */
enum class VisitEvent {
    ARRIVED
}
