package com.sytenia.bgcore.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate backed by these preferences. The key is the property's name and the default
 * is returned while the key has no value.
 */
fun <T : Any> ContentProviderPreferences.delegate(default: T): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
      override fun getValue(thisRef: Any?, property: KProperty<*>): T =
          this@delegate.getValue(property.name, default)

      override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this@delegate.putValue(property.name, value)
      }
    }
