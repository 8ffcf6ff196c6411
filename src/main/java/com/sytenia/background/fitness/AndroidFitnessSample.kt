package com.sytenia.background.fitness

/**
 * A single fitness sample. The source type records which API the data
 * came from (Google Fit vs HealthKit).
 */
data class AndroidFitnessSample(
    val sampleType: Int,
    val sampleStartTimeMs: Long,
    val sampleEndTimeMs: Long,
    val value: Double,
    val sourceType: Int = FitnessSourceType.GOOGLE_FIT.value
) {
    /**
     * The stored sourceType is this int value, not the ordinal, so existing numbers must stay
     * fixed.
     */
    enum class FitnessSourceType(val value: Int) {
        SOURCE_UNSET(0),
        HEALTHKIT(1),
        GOOGLE_FIT(2)
    }

    /**
     * sampleType holds these int values, so keep them fixed.
     */
    enum class FitnessSampleType(val value: Int) {
        SAMPLE_UNSET(0),
        STEPS(1),
        WALKING_DISTANCE(2),
        WHEELCHAIR_DISTANCE(3),
        CALORIES(4),
        WHEELCHAIR_PUSHES(5),
        EXERCISE_TIME(6)
    }
}
