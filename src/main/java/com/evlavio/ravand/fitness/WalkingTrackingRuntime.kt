/*
 * Keeps one walking session in a process-wide singleton and moves it between IDLE, ACTIVE, PAUSED
 * and FINISHED through start, pause, resume, finish and cancel. accept filters GPS fixes into a
 * route and a running distance. Every public method is synchronized on the object, and most return
 * snapshot, which derives active duration as elapsed time since start minus accumulated paused
 * time. restorePaused rebuilds state from an earlier snapshot and always lands in PAUSED, so
 * resume must be called before accept takes fixes again.
 */
package com.evlavio.ravand.fitness

import android.location.Location

object WalkingTrackingRuntime {
    /**
     * Fixes reporting an accuracy radius larger than this many meters are rejected by accept.
     */
    private const val MAX_ACCURACY_METERS = 30f
    private const val MIN_ROUTE_DISTANCE_METERS = 4.0
    private const val MAX_UNCERTAINTY_FLOOR_METERS = 24.0
    /**
     * A kept fix implying more than 5.5 m/s (about 19.8 km/h) from the previous kept point is
     * dropped.
     */
    private const val MAX_PLAUSIBLE_SPEED_MPS = 5.5
    /**
     * A fix stamped up to this long before start, resume or restore still passes the timestamp
     * check in accept.
     */
    private const val LOCATION_TIMESTAMP_TOLERANCE_MS = 2_000L

    private var sessionId: String? = null
    private var status: WalkingRuntimeStatus = WalkingRuntimeStatus.IDLE
    private var startedAtMillis: Long? = null
    private var pausedAtMillis: Long? = null
    private var totalPausedMillis: Long = 0L
    /**
     * Lower bound on fix timestamps, set by start, resume and restorePaused and reset to 0 by
     * cancel.
     */
    private var acceptLocationsAfterMillis: Long = 0L
    private var distanceMeters: Double = 0.0
    private var stepBaselineDayMillis: Long? = null
    private var stepBaselineDailySteps: Int? = null
    private var recovered = false
    private var updatedAtMillis: Long = System.currentTimeMillis()
    /**
     * Holds only kept fixes; the last one is the anchor for the next speed and distance check.
     */
    private val points = mutableListOf<WalkingRoutePoint>()

    @Synchronized
    fun start(
        id: String,
        baselineDayMillis: Long,
        baselineDailySteps: Int,
        nowMillis: Long = System.currentTimeMillis(),
    ): WalkingRuntimeSnapshot {
        require(id.isNotBlank()) { "Walking session id cannot be blank." }
        // Starting while running or paused returns the current state and ignores the new id and
        // baseline; an IDLE or FINISHED session is replaced.
        if (status == WalkingRuntimeStatus.ACTIVE || status == WalkingRuntimeStatus.PAUSED) {
            return snapshot(nowMillis)
        }
        sessionId = id
        status = WalkingRuntimeStatus.ACTIVE
        startedAtMillis = nowMillis
        pausedAtMillis = null
        totalPausedMillis = 0L
        acceptLocationsAfterMillis = nowMillis - LOCATION_TIMESTAMP_TOLERANCE_MS
        distanceMeters = 0.0
        points.clear()
        // A non-positive day becomes null and negative steps clamp to 0.
        stepBaselineDayMillis = baselineDayMillis.takeIf { it > 0L }
        stepBaselineDailySteps = baselineDailySteps.coerceAtLeast(0)
        recovered = false
        updatedAtMillis = nowMillis
        return snapshot(nowMillis)
    }

    @Synchronized
    fun pause(nowMillis: Long = System.currentTimeMillis()): WalkingRuntimeSnapshot {
        if (status != WalkingRuntimeStatus.ACTIVE) return snapshot(nowMillis)
        status = WalkingRuntimeStatus.PAUSED
        pausedAtMillis = nowMillis
        updatedAtMillis = nowMillis
        return snapshot(nowMillis)
    }

    @Synchronized
    fun resume(nowMillis: Long = System.currentTimeMillis()): WalkingRuntimeSnapshot {
        if (status != WalkingRuntimeStatus.PAUSED) return snapshot(nowMillis)
        val pausedAt = pausedAtMillis
        if (pausedAt != null) {
            // Clamped so a clock reading earlier than the pause time cannot shrink the paused
            // total.
            totalPausedMillis += (nowMillis - pausedAt).coerceAtLeast(0L)
        }
        pausedAtMillis = null
        status = WalkingRuntimeStatus.ACTIVE
        acceptLocationsAfterMillis = nowMillis - LOCATION_TIMESTAMP_TOLERANCE_MS
        recovered = false
        updatedAtMillis = nowMillis
        return snapshot(nowMillis)
    }

    @Synchronized
    fun restorePaused(
        recoveredSnapshot: WalkingRuntimeSnapshot,
        nowMillis: Long = System.currentTimeMillis(),
    ): WalkingRuntimeSnapshot {
        val id = recoveredSnapshot.sessionId?.trim().orEmpty()
        val startedAt = recoveredSnapshot.startedAtMillis
        // Without an id or start time the snapshot cannot be restored, so all state is reset
        // through cancel and an IDLE snapshot is returned.
        if (id.isEmpty() || startedAt == null) return cancel(nowMillis)
        sessionId = id
        status = WalkingRuntimeStatus.PAUSED
        startedAtMillis = startedAt
        pausedAtMillis = nowMillis
        // Paused time is rebuilt as wall time since start minus the recorded active duration. With
        // start 0, now 600000 and active 400000 it gives 200000, so the next snapshot reports
        // 400000 again.
        totalPausedMillis = ((nowMillis - startedAt).coerceAtLeast(0L) - recoveredSnapshot.activeDurationMillis.coerceAtLeast(0L))
            .coerceAtLeast(0L)
        acceptLocationsAfterMillis = nowMillis - LOCATION_TIMESTAMP_TOLERANCE_MS
        distanceMeters = recoveredSnapshot.distanceMeters.coerceAtLeast(0.0)
        points.clear()
        // Distance comes from the snapshot field and is not recomputed from these points.
        points += recoveredSnapshot.points
        stepBaselineDayMillis = recoveredSnapshot.stepBaselineDayMillis
        stepBaselineDailySteps = recoveredSnapshot.stepBaselineDailySteps?.coerceAtLeast(0)
        recovered = true
        updatedAtMillis = nowMillis
        return snapshot(nowMillis)
    }

    @Synchronized
    fun accept(location: Location): WalkingRuntimeSnapshot? {
        // Null means the fix was rejected; only an ACTIVE session takes fixes.
        if (status != WalkingRuntimeStatus.ACTIVE) return null
        if (!location.latitude.isFinite() || !location.longitude.isFinite()) return null
        if (!location.accuracy.isFinite() || location.accuracy <= 0f || location.accuracy > MAX_ACCURACY_METERS) return null
        // A missing fix time falls back to the wall clock.
        val timestamp = location.time.takeIf { it > 0L } ?: System.currentTimeMillis()
        if (timestamp < acceptLocationsAfterMillis) return null

        val point = WalkingRoutePoint(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy,
            altitudeMeters = location.altitude.takeIf { location.hasAltitude() && it.isFinite() },
            speedMetersPerSecond = location.speed.takeIf { location.hasSpeed() && it.isFinite() }?.coerceAtLeast(0f),
            recordedAtMillis = timestamp,
        )
        val previous = points.lastOrNull()
        if (previous != null) {
            val elapsedMillis = timestamp - previous.recordedAtMillis
            // Duplicate or out-of-order timestamps are dropped, which also keeps the speed
            // division away from zero.
            if (elapsedMillis <= 0L) return null
            val delta = distanceBetween(previous, point)
            // For example, 30 m over 4000 ms gives 7.5 m/s, which exceeds the limit and is
            // rejected.
            val speed = delta / (elapsedMillis / 1_000.0)
            if (!speed.isFinite() || speed > MAX_PLAUSIBLE_SPEED_MPS) return null
            // Movement smaller than the combined GPS uncertainty is treated as jitter and not recorded.
            val combinedUncertainty = previous.accuracyMeters.toDouble() + point.accuracyMeters.toDouble()
            // With accuracies 10 and 8 the threshold is 18 × 0.65 = 11.7 m. With 30 and 30 it is
            // 39, capped at 24 m, and it never falls below 4 m.
            val movementThreshold = maxOf(
                MIN_ROUTE_DISTANCE_METERS,
                (combinedUncertainty * 0.65).coerceAtMost(MAX_UNCERTAINTY_FLOOR_METERS),
            )
            // A small move still returns a non-null snapshot but stores nothing. The previous
            // point stays the anchor, so slow drift accumulates until it crosses the threshold.
            if (delta < movementThreshold) {
                updatedAtMillis = timestamp
                return snapshot(timestamp)
            }
            distanceMeters += delta
        }
        // The first fix of a session has no previous point and is stored without adding distance.
        points += point
        updatedAtMillis = timestamp
        return snapshot(timestamp)
    }

    @Synchronized
    fun finish(nowMillis: Long = System.currentTimeMillis()): WalkingRuntimeSnapshot {
        // Closing an open pause here makes the frozen active duration end at the moment the pause
        // began.
        if (status == WalkingRuntimeStatus.PAUSED) {
            val pausedAt = pausedAtMillis
            if (pausedAt != null) totalPausedMillis += (nowMillis - pausedAt).coerceAtLeast(0L)
            pausedAtMillis = null
        }
        // Finishing an IDLE or FINISHED session changes nothing, so the first finish time stays
        // the frozen reference.
        if (status == WalkingRuntimeStatus.ACTIVE || status == WalkingRuntimeStatus.PAUSED) {
            status = WalkingRuntimeStatus.FINISHED
            updatedAtMillis = nowMillis
        }
        return snapshot(nowMillis)
    }

    @Synchronized
    fun cancel(nowMillis: Long = System.currentTimeMillis()): WalkingRuntimeSnapshot {
        // Resets every field whatever the current status, including a FINISHED session.
        sessionId = null
        status = WalkingRuntimeStatus.IDLE
        startedAtMillis = null
        pausedAtMillis = null
        totalPausedMillis = 0L
        acceptLocationsAfterMillis = 0L
        distanceMeters = 0.0
        points.clear()
        stepBaselineDayMillis = null
        stepBaselineDailySteps = null
        recovered = false
        updatedAtMillis = nowMillis
        return snapshot(nowMillis)
    }

    @Synchronized
    fun snapshot(nowMillis: Long = System.currentTimeMillis()): WalkingRuntimeSnapshot {
        // Reference is the end of the measured interval: now while active, the pause start while
        // paused, the finish time once finished.
        val reference = when (status) {
            WalkingRuntimeStatus.ACTIVE -> nowMillis
            WalkingRuntimeStatus.PAUSED -> pausedAtMillis ?: nowMillis
            WalkingRuntimeStatus.FINISHED -> updatedAtMillis
            WalkingRuntimeStatus.IDLE -> nowMillis
        }
        // For example, start 1000, reference 61000 and 20000 paused give 40000 active.
        val active = startedAtMillis?.let { (reference - it - totalPausedMillis).coerceAtLeast(0L) } ?: 0L
        return WalkingRuntimeSnapshot(
            sessionId = sessionId,
            status = status,
            startedAtMillis = startedAtMillis,
            activeDurationMillis = active,
            distanceMeters = distanceMeters.coerceAtLeast(0.0),
            points = points.toList(),
            updatedAtMillis = nowMillis,
            stepBaselineDayMillis = stepBaselineDayMillis,
            stepBaselineDailySteps = stepBaselineDailySteps,
            recovered = recovered,
        )
    }

    @Synchronized
    fun isActive(): Boolean = status == WalkingRuntimeStatus.ACTIVE || status == WalkingRuntimeStatus.PAUSED

    private fun distanceBetween(first: WalkingRoutePoint, second: WalkingRoutePoint): Double {
        val results = FloatArray(1)
        Location.distanceBetween(
            first.latitude,
            first.longitude,
            second.latitude,
            second.longitude,
            results,
        )
        // Location.distanceBetween writes the distance in meters into the first array slot.
        return results[0].toDouble().coerceAtLeast(0.0)
    }
}
