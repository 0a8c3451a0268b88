/*
 * Holds a day's step total with an optional cumulative count and boot session; toMap writes steps
 * under both "steps" and "dailySteps" and keeps nulls as null entries.
 */
package com.evlavio.ravand.fitness

data class StepSnapshot(
    val day: String,
    val steps: Int,
    val cumulativeSteps: Int?,
    val bootSessionId: String?,
    val recordedAtMillis: Long,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "day" to day,
        "steps" to steps,
        "dailySteps" to steps,
        "cumulativeSteps" to cumulativeSteps,
        "bootSessionId" to bootSessionId,
        "recordedAtMillis" to recordedAtMillis,
    )
}
