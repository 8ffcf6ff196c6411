package com.sytenia.background.fitness

import android.util.Log

/** [Log.d] as a (tag, message) function. */
internal val LogDebugFunction: (String, String) -> Int = { tag, message ->
    Log.d(tag, message)
}
