package com.sytenia.background

import com.google.android.gms.fitness.data.DataType

object FitnessSettings {
    /**
     * The Fit data types recorded: step count, distance and calories.
     */
    val REQUIRED_DATA_TYPES = listOf(
        DataType.TYPE_STEP_COUNT_DELTA,
        DataType.TYPE_DISTANCE_DELTA,
        DataType.TYPE_CALORIES_EXPENDED
    )
}
