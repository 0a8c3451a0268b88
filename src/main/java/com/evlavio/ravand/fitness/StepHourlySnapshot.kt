/*
 * Holds one hourly step count and flattens it into a map keyed by its four property names.
 */
package com.evlavio.ravand.fitness

data class StepHourlySnapshot(
    val day: String,
    val hour: Int,
    val steps: Int,
    val recordedAtMillis: Long,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "day" to day,
        "hour" to hour,
        "steps" to steps,
        "recordedAtMillis" to recordedAtMillis,
    )
}
