/*
 * Holds one walking session's state at a moment and flattens it into a string-keyed map, which the
 * bridge sends to Flutter as method results and stream events.
 */
package com.evlavio.ravand.fitness

data class WalkingRuntimeSnapshot(
    val sessionId: String?,
    val status: WalkingRuntimeStatus,
    val startedAtMillis: Long?,
    val activeDurationMillis: Long,
    val distanceMeters: Double,
    val points: List<WalkingRoutePoint>,
    val updatedAtMillis: Long,
    val stepBaselineDayMillis: Long? = null,
    val stepBaselineDailySteps: Int? = null,
    val recovered: Boolean = false,
) {
    /**
     * Status is sent as its lowercase name, so PAUSED becomes "paused", and each point goes
     * through its own toMap; null fields stay as null entries instead of being dropped.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "sessionId" to sessionId,
        "status" to status.name.lowercase(),
        "startedAtMillis" to startedAtMillis,
        "activeDurationMillis" to activeDurationMillis,
        "distanceMeters" to distanceMeters,
        "points" to points.map { it.toMap() },
        "updatedAtMillis" to updatedAtMillis,
        "stepBaselineDayMillis" to stepBaselineDayMillis,
        "stepBaselineDailySteps" to stepBaselineDailySteps,
        "recovered" to recovered,
    )
}
