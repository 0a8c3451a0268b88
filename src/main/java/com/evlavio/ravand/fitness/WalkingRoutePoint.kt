/*
 * Holds one location fix and flattens it into a map, widening the Float accuracy and speed to
 * Double and keeping a null altitude or speed as a null entry.
 */
package com.evlavio.ravand.fitness

data class WalkingRoutePoint(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val altitudeMeters: Double?,
    val speedMetersPerSecond: Float?,
    val recordedAtMillis: Long,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "latitude" to latitude,
        "longitude" to longitude,
        "accuracyMeters" to accuracyMeters.toDouble(),
        "altitudeMeters" to altitudeMeters,
        "speedMetersPerSecond" to speedMetersPerSecond?.toDouble(),
        "recordedAtMillis" to recordedAtMillis,
    )
}
