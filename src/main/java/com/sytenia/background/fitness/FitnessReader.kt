/*
 * Reads Google Fit history for the time since the previous call and turns it into step, walking
 * distance and calorie samples. queryFitnessData saves the current time as the next start point,
 * builds an aggregated read bucketed by activity segment, and waits on the history client's task.
 * On success BucketParser flattens the buckets into samples per data type, and the per-type sums
 * are added to the totals in FitnessPreferences. On failure the old start time is put back and no
 * samples are returned. The first call only records the time.
 */
package com.sytenia.background.fitness

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.sytenia.background.Defaults
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max

/**
 * Matched in BucketParser against each point's original stream name to pick out hand-entered data.
 */
private const val MANUAL_INPUT_STREAM_NAME = "user_input"

private const val TAG = "BgModeFitnessReader"

/**
 * Returns the step, distance and calorie samples recorded since the last query,
 * bounded by the maximum sample age.
 */
suspend fun queryFitnessData(context: Context, account: GoogleSignInAccount): List<AndroidFitnessSample> {
    val config = Defaults(context)
    val prefs = FitnessPreferences(context)

    val lastQuery = prefs.lastQuery
    Log.i(TAG, "Last queried @ $lastQuery.")

    val now = Calendar.getInstance()
    now.time = Date()
    val nowMs = now.timeInMillis

    // Saved before the read runs; a failed read puts the old time back, so the next query reads
    // those samples again.
    prefs.lastQuery = nowMs

    // No previous query recorded yet.
    if (lastQuery == 0L) {
        // nowMs is already saved, so the next call reads from this moment on; data from before the
        // first call is never read.
        Log.i(TAG, "First query, returning.")
        return emptyList()
    }

    // The window starts at the later of the last query and the age cap. With a 6 h cap, a last
    // query 10 h ago gives now minus 6 h, so the oldest 4 h are skipped; a last query 5 min ago is
    // used as is.
    val fromTime = max(lastQuery, nowMs - config.maximumSampleAgeMilliseconds)

    Log.i(TAG, "Querying $fromTime to $nowMs.")

    // Steps come from the derived estimated_steps stream of the com.google.android.gms package,
    // while calories and distance are aggregated by data type alone.
    val datasource = DataSource.Builder()
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
        .setType(DataSource.TYPE_DERIVED)
        .setStreamName("estimated_steps")
        .setAppPackageName("com.google.android.gms")
        .build()

    val readRequest = DataReadRequest.Builder()
        .aggregate(
            datasource,
            DataType.AGGREGATE_STEP_COUNT_DELTA
        )
        .aggregate(
            DataType.TYPE_CALORIES_EXPENDED,
            DataType.AGGREGATE_CALORIES_EXPENDED
        )
        .aggregate(
            DataType.TYPE_DISTANCE_DELTA,
            DataType.AGGREGATE_DISTANCE_DELTA
        )
        .bucketByActivitySegment(1, TimeUnit.MINUTES) // Minimum 1 minute.
        .setTimeRange(fromTime, nowMs, TimeUnit.MILLISECONDS)
        .build()

    // Bridges the task listeners into the suspend call: whichever listener fires resumes the
    // coroutine, which stays suspended until the read finishes.
    return suspendCoroutine<List<AndroidFitnessSample>> { cont ->
        Fitness.getHistoryClient(context, account)
            .readData(readRequest)
            .addOnSuccessListener { response: DataReadResponse ->
                val buckets = response.buckets

                val parser = BucketParser(buckets, config.acceptManualFitnessSamples)

                // Makes three passes over the same buckets, one per data type, and joins the
                // results as steps, then distance, then calories.
                val samples = (parser.validSamples(
                    DataType.TYPE_STEP_COUNT_DELTA,
                    AndroidFitnessSample.FitnessSampleType.STEPS,
                    Field.FIELD_STEPS
                ) + parser.validSamples(
                    DataType.TYPE_DISTANCE_DELTA,
                    AndroidFitnessSample.FitnessSampleType.WALKING_DISTANCE,
                    Field.FIELD_DISTANCE
                ) + parser.validSamples(
                    DataType.TYPE_CALORIES_EXPENDED,
                    AndroidFitnessSample.FitnessSampleType.CALORIES,
                    Field.FIELD_CALORIES
                ))

                // Sum up the sample values per type.
                var steps = 0
                var distance = 0f
                var calories = 0f
                for (sample in samples) {
                    if (sample.sampleType == AndroidFitnessSample.FitnessSampleType.STEPS.value) {
                        // The step field holds whole counts read with asInt, so toInt keeps them
                        // exact; distance and calories are summed as Float.
                        steps += sample.value.toInt()
                    } else if (sample.sampleType ==
                            AndroidFitnessSample.FitnessSampleType.WALKING_DISTANCE.value) {
                        distance += sample.value.toFloat()
                    } else if (sample.sampleType ==
                            AndroidFitnessSample.FitnessSampleType.CALORIES.value) {
                        calories += sample.value.toFloat()
                    }
                }

                Log.i(TAG, "Steps: $steps, Distance: $distance, Calories: $calories")

                // Each successful read's sums are added to the persisted totals, so they
                // accumulate across calls.
                prefs.totalSteps += steps
                prefs.totalDistanceWalked += distance
                prefs.totalCalories += calories

                prefs.queryCount++

                Log.i(TAG, "Success!")
                cont.resume(samples)
            }
            .addOnFailureListener { e: Exception ->
                Log.e(TAG, "Failed: $e.")
                // The totals and queryCount are left untouched here, so they reflect successful
                // reads only.
                prefs.lastQuery = lastQuery
                // Resume with no samples on failure.
                cont.resume(emptyList())
            }
    }
}

/**
 * Turns the data points of a read's buckets into samples. Points entered by hand (original
 * stream [MANUAL_INPUT_STREAM_NAME]) are left out unless manual samples are accepted.
 */
class BucketParser(private val buckets: List<Bucket>, private val acceptManualSamples: Boolean) {

    fun validSamples(
        dataType: DataType,
        sampleType: AndroidFitnessSample.FitnessSampleType,
        field: Field
    ): List<AndroidFitnessSample> {
        // Flattens buckets to data sets, keeps those of the requested type, then flattens to their
        // points; buckets with no matching data add nothing.
        return buckets.flatMap { it.dataSets }
            .filter { it.dataType == dataType }
            .flatMap { it.dataPoints }
            .filter {
                // Checks each point's original source rather than the aggregate's, so hand-entered
                // points can still be told apart after aggregation.
                acceptManualSamples || it.originalDataSource.streamName != MANUAL_INPUT_STREAM_NAME
            }
            .map {
                // Float fields are read with asFloat and others with asInt, both widened to
                // Double; sourceType is left at its GOOGLE_FIT default.
                val value = it.getValue(field)
                AndroidFitnessSample(
                    sampleType.value,
                    it.getStartTime(TimeUnit.MILLISECONDS),
                    it.getEndTime(TimeUnit.MILLISECONDS),
                    if (field.format == Field.FORMAT_FLOAT) value.asFloat().toDouble()
                    else value.asInt().toDouble()
                )
            }
    }
}
