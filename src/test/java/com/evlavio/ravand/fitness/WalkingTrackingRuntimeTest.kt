package com.evlavio.ravand.fitness

import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the walking jobs rest on: the fix filters and the pause accounting. */
@RunWith(RobolectricTestRunner::class)
class WalkingTrackingRuntimeTest {
    private val t0 = 1_700_000_000_000L

    @Before
    fun setUp() {
        WalkingTrackingRuntime.cancel()
    }

    @Test
    fun fixesAreRejectedForBadAccuracyCoordinatesAgeOrState() {
        // Not active: nothing is accepted.
        assertNull(WalkingTrackingRuntime.accept(fix(0.0, 5f, t0)))

        WalkingTrackingRuntime.start("walk", t0, 10, nowMillis = t0)
        assertNull("no accuracy", WalkingTrackingRuntime.accept(fix(0.0, 0f, t0)))
        assertNull("too inaccurate", WalkingTrackingRuntime.accept(fix(0.0, 30.5f, t0)))
        assertNull("not a number", WalkingTrackingRuntime.accept(fix(Double.NaN, 5f, t0)))
        assertNull("older than start - 2 s", WalkingTrackingRuntime.accept(fix(0.0, 5f, t0 - 2_001)))
        assertNotNull("30 m is still accepted", WalkingTrackingRuntime.accept(fix(0.0, 30f, t0 - 2_000)))
        assertEquals(1, WalkingTrackingRuntime.snapshot(t0).points.size)

        // Same or earlier time than the last point.
        assertNull(WalkingTrackingRuntime.accept(fix(50.0, 5f, t0 - 2_000)))
        assertNull(WalkingTrackingRuntime.accept(fix(50.0, 5f, t0 - 3_000)))

        WalkingTrackingRuntime.pause(t0 + 1_000)
        assertNull("paused", WalkingTrackingRuntime.accept(fix(50.0, 5f, t0 + 60_000)))
        // After resume, fixes stamped before the resume (less 2 s) are stale.
        WalkingTrackingRuntime.resume(t0 + 100_000)
        assertNull(WalkingTrackingRuntime.accept(fix(50.0, 5f, t0 + 97_999)))
        assertNotNull(WalkingTrackingRuntime.accept(fix(50.0, 5f, t0 + 98_000)))
    }

    @Test
    fun implausibleSpeedIsDroppedAndJitterAddsUpAgainstTheLastPoint() {
        WalkingTrackingRuntime.start("walk", t0, 10, nowMillis = t0)
        WalkingTrackingRuntime.accept(fix(0.0, 10f, t0))

        // About 20 m in 3 s (6.7 m/s) is a GPS jump.
        assertNull(WalkingTrackingRuntime.accept(fix(20.0, 10f, t0 + 3_000)))

        // Accuracies 10 m and 12 m: moves below 14.3 m are jitter, kept out of the route.
        val jitter = WalkingTrackingRuntime.accept(fix(10.0, 12f, t0 + 10_000))!!
        assertEquals(1, jitter.points.size)
        assertEquals(0.0, jitter.distanceMeters, 0.0)
        // Measured from the same anchor, the next small step crosses the threshold.
        val moved = WalkingTrackingRuntime.accept(fix(15.0, 12f, t0 + 20_000))!!
        assertEquals(2, moved.points.size)
        assertEquals(meters(0.0, 15.0), moved.distanceMeters, 0.01)

        // Poor accuracies (12 m + 30 m gives 27.3 m) are capped at 24 m, so 26 m counts.
        assertEquals(3, WalkingTrackingRuntime.accept(fix(41.0, 30f, t0 + 40_000))!!.points.size)
        // Good accuracies (1 m + 1 m) are floored at 4 m.
        assertEquals(4, WalkingTrackingRuntime.accept(fix(70.0, 1f, t0 + 60_000))!!.points.size)
        assertEquals(4, WalkingTrackingRuntime.accept(fix(73.5, 1f, t0 + 70_000))!!.points.size)
        assertEquals(5, WalkingTrackingRuntime.accept(fix(74.5, 1f, t0 + 80_000))!!.points.size)
    }

    @Test
    fun activeDurationLeavesOutPausesThroughResumeFinishAndRecovery() {
        WalkingTrackingRuntime.start("walk", t0, 10, nowMillis = t0)
        WalkingTrackingRuntime.pause(t0 + 10_000)
        assertEquals(10_000L, WalkingTrackingRuntime.snapshot(t0 + 50_000).activeDurationMillis)
        WalkingTrackingRuntime.resume(t0 + 25_000)
        assertEquals(25_000L, WalkingTrackingRuntime.snapshot(t0 + 40_000).activeDurationMillis)

        // A second start while running keeps the running session.
        assertEquals("walk", WalkingTrackingRuntime.start("other", t0, 10, nowMillis = t0 + 40_000).sessionId)

        // Finishing while paused folds the open pause in and freezes the duration.
        WalkingTrackingRuntime.pause(t0 + 40_000)
        val finished = WalkingTrackingRuntime.finish(t0 + 70_000)
        assertEquals(WalkingRuntimeStatus.FINISHED, finished.status)
        assertEquals(25_000L, finished.activeDurationMillis)
        assertEquals(25_000L, WalkingTrackingRuntime.snapshot(t0 + 900_000).activeDurationMillis)

        // A recovered session keeps its active time, stays paused until resumed, then runs on.
        val stored = finished.copy(status = WalkingRuntimeStatus.PAUSED)
        val restored = WalkingTrackingRuntime.restorePaused(stored, nowMillis = t0 + 1_800_000)
        assertEquals(WalkingRuntimeStatus.PAUSED, restored.status)
        assertEquals(true, restored.recovered)
        assertEquals(25_000L, WalkingTrackingRuntime.snapshot(t0 + 2_000_000).activeDurationMillis)
        WalkingTrackingRuntime.resume(t0 + 1_900_000)
        assertEquals(35_000L, WalkingTrackingRuntime.snapshot(t0 + 1_910_000).activeDurationMillis)

        // Without an id or start time the stored copy cannot be resumed.
        val broken = WalkingTrackingRuntime.restorePaused(stored.copy(startedAtMillis = null), t0)
        assertEquals(WalkingRuntimeStatus.IDLE, broken.status)
    }

    /** A fix [northMeters] north of the origin (0, 0). */
    private fun fix(northMeters: Double, accuracy: Float, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = northMeters / METERS_PER_DEGREE
        longitude = 0.0
        this.accuracy = accuracy
        this.time = time
    }

    private fun meters(fromNorth: Double, toNorth: Double): Double {
        val result = FloatArray(1)
        Location.distanceBetween(fromNorth / METERS_PER_DEGREE, 0.0, toNorth / METERS_PER_DEGREE, 0.0, result)
        return result[0].toDouble()
    }

    private companion object {
        // Meridian degree length at the equator, close enough for these tests' margins.
        const val METERS_PER_DEGREE = 110_574.0
    }
}
