package com.sytenia.background

/**
 * Geofence transition passed to native code as its Int value.
 */
enum class GeofenceEvent(val value: Int) {
    UNDEFINED(0),
    ENTERED(1),
    EXITED(2),
    DWELLED(3)
}
