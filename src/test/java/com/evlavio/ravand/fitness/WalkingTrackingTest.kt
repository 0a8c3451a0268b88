/*
 * Drives the walking-tracking method channel and its event channel from a simulated Dart side
 * under Robolectric, checking both the replies Dart would see and the services the plugin starts
 * and stops. Each test cancels the process-wide WalkingTrackingRuntime and launches a fresh
 * DartSide, then usually calls makeAvailable to grant permission, turn on location and choose an
 * account before it starts a session. Location fixes go through the shadow LocationManager to a
 * service built from the intent the plugin queued. That means startRecordedService must run after
 * the start or resume call and before any sendFix. Sessions kept per account are checked by
 * cancelling the runtime and reading getState again.
 */
package com.evlavio.ravand.fitness

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.evlavio.ravand.DartSide
import io.flutter.plugin.common.BinaryMessenger.Reply.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** W1 to W3: the walking channel, its service and per-account recovery, played from Dart. */
@RunWith(RobolectricTestRunner::class)
class WalkingTrackingTest {
    /**
     * A getter rather than a stored value, so every use reads the application Robolectric created
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Set again in setUp for every test; all channel calls and event listening go through it.
     */
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        // The runtime is process-wide and outlives a test's application.
        WalkingTrackingRuntime.cancel()
        // Launched after the cancel, so the new Dart side begins with no session held in memory
        // from an earlier test.
        dart = DartSide.launch()
    }

    @Test
    fun availabilityChecksAccountThenPermissionThenLocation() {
        shadowOf(locationManager).setLocationEnabled(false)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // No account has been chosen yet, so the answer is unavailable even though permission is
        // also denied and location is off; the account check comes ahead of both.
        assertEquals("unavailable", walking("getAvailability"))

        walking("setActiveAccount", mapOf("userId" to "user-a"))
        // With an account set, the denied permission is the first remaining blocker, reported
        // ahead of the disabled location.
        assertEquals("permissionRequired", walking("getAvailability"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is granted but the location switch is still off, so the location reason is
        // reported next.
        assertEquals("locationServicesDisabled", walking("getAvailability"))

        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals("available", walking("getAvailability"))
    }

    @Test
    fun startRejectsIncompleteBaselineThenUnavailableDevice() {
        // A session id of only whitespace is refused, so the id is checked after trimming, the
        // same trim that turns "  walk-1  " into "walk-1" later.
        val blank = dart.call(CHANNEL, "start", startArgs(" "))
        assertEquals(Kind.ERROR, blank.kind)
        assertEquals("invalid_session", blank.errorCode)
        // A day with no daily step count is also invalid_session, so both baseline fields are
        // required.
        val noSteps = dart.call(CHANNEL, "start", mapOf("sessionId" to "s1", "stepBaselineDayMillis" to 1L))
        assertEquals("invalid_session", noSteps.errorCode)

        // A complete request without an account names the availability reason.
        val unavailable = dart.call(CHANNEL, "start", startArgs("s1"))
        // The error message carries the availability string itself, here unavailable because setUp
        // chose no account.
        assertEquals("walking_unavailable", unavailable.errorCode)
        assertEquals("unavailable", unavailable.errorMessage)
        // resume with no arguments reaches the same availability check and fails with the same
        // code.
        val resume = dart.call(CHANNEL, "resume")
        assertEquals("walking_unavailable", resume.errorCode)

        // Neither refused call leaves a session behind or starts the tracking service.
        assertEquals("idle", state()["status"])
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun sessionRunsThroughPauseResumeFinishAndCancel() {
        makeAvailable("user-a")
        val events = dart.listen(EVENTS)

        // The padded id comes back trimmed, and both baseline values are echoed unchanged in the
        // start result.
        val started = walkingMap("start", startArgs("  walk-1  "))
        assertEquals("walk-1", started["sessionId"])
        assertEquals("active", started["status"])
        assertEquals(20_250L, started["stepBaselineDayMillis"])
        assertEquals(4_000, started["stepBaselineDailySteps"])
        assertEquals(false, started["recovered"])
        assertEquals(ACTION_START, shadowOf(app).nextStartedService.action)
        // The last event is read only after dart.idle, and by then a state event is expected to
        // have arrived.
        dart.idle()
        assertEquals("state", (events.last() as Map<*, *>)["eventKind"])

        // Pausing stops the service rather than sending it an action, so the check reads the
        // stopped-service queue.
        assertEquals("paused", walkingMap("pause")["status"])
        assertEquals(WalkingTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // Resume starts the service again with its own resume action, not the start action.
        assertEquals("active", walkingMap("resume")["status"])
        assertEquals(ACTION_RESUME, shadowOf(app).nextStartedService.action)
        assertEquals("active", state()["status"])

        // finish keeps the session id in its result; only cancel clears it to null and goes back
        // to idle.
        val finished = walkingMap("finish")
        assertEquals("finished", finished["status"])
        assertEquals("walk-1", finished["sessionId"])

        val cancelled = walkingMap("cancel")
        assertEquals("idle", cancelled["status"])
        assertNull(cancelled["sessionId"])
        dart.idle()
        // The last event after cancel carries the idle status, so a listener learns of the reset.
        assertEquals("idle", (events.last() as Map<*, *>)["status"])
    }

    @Test
    fun locationFixesReachTheEventChannelWithDistanceAndPoints() {
        makeAvailable("user-a")
        val events = dart.listen(EVENTS)
        walking("start", startArgs("walk-1"))
        // The service is built from the intent the start call queued, and once created and started
        // it posts a foreground notification.
        val service = startRecordedService(ACTION_START)
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)

        val base = System.currentTimeMillis()
        // The two fixes are 0.0002 degrees of latitude and six seconds apart; both are kept as
        // points.
        sendFix(35.7000, 51.4000, base)
        sendFix(35.7002, 51.4000, base + 6_000)

        val event = events.last() as Map<*, *>
        assertEquals("location", event["eventKind"])
        assertEquals(2, (event["points"] as List<*>).size)
        // distanceMeters equals the platform distance between the two fixes within 0.01 m.
        assertEquals(metersBetween(35.7000, 35.7002), event["distanceMeters"] as Double, 0.01)
        val point = (event["points"] as List<*>).last() as Map<*, *>
        assertEquals(35.7002, point["latitude"])
        // recordedAtMillis is the fix's own time, not the time it was received.
        assertEquals(base + 6_000, point["recordedAtMillis"])

        // The accepted fixes were also saved for the account: a fresh process (nothing in memory)
        // gets them back, paused.
        WalkingTrackingRuntime.cancel()
        // Reading state rebuilds the session from storage, and it comes back paused, not active.
        val restored = state()
        assertEquals("paused", restored["status"])
        assertEquals(2, (restored["points"] as List<*>).size)

        // Destroying the service removes its location listener from the manager.
        service.destroy()
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun pausedSessionIsKeptPerAccountAndRestoredWhenItReturns() {
        makeAvailable("user-a")
        walking("start", startArgs("walk-a"))
        val service = startRecordedService(ACTION_START)
        val base = System.currentTimeMillis()
        sendFix(35.7000, 51.4000, base)
        sendFix(35.7002, 51.4000, base + 6_000)

        // Switching to another account stops the tracking service.
        walking("setActiveAccount", mapOf("userId" to "user-b"))
        assertEquals(WalkingTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        // user-b has no saved session, so it sees idle with an empty point list.
        val other = state()
        assertEquals("idle", other["status"])
        assertEquals(0, (other["points"] as List<*>).size)

        // The padded id still finds user-a's saved session, so account ids are trimmed before
        // matching.
        walking("setActiveAccount", mapOf("userId" to " user-a "))
        val restored = state()
        assertEquals("paused", restored["status"])
        assertEquals("walk-a", restored["sessionId"])
        // recovered is true only for a session brought back from storage; resuming clears it, as
        // the last check shows.
        assertEquals(true, restored["recovered"])
        assertEquals(2, (restored["points"] as List<*>).size)
        assertEquals(metersBetween(35.7000, 35.7002), restored["distanceMeters"] as Double, 0.01)

        val resumed = walkingMap("resume")
        assertEquals("active", resumed["status"])
        assertEquals(false, resumed["recovered"])
    }

    @Test
    fun finishedOrCancelledSessionsAreNotRestored() {
        makeAvailable("user-a")
        walking("start", startArgs("walk-a"))
        // A finished session is not kept for the account, so switching away and back gives idle.
        walking("finish")
        walking("setActiveAccount", mapOf("userId" to "user-b"))
        walking("setActiveAccount", mapOf("userId" to "user-a"))
        assertEquals("idle", state()["status"])

        walking("start", startArgs("walk-b"))
        // The session is paused first, the state in which it would be kept; cancel must still drop
        // it.
        walking("pause")
        walking("cancel")
        // A fresh process: nothing in memory, so only the store could bring the session back.
        WalkingTrackingRuntime.cancel()
        assertEquals("idle", state()["status"])
    }

    @Test
    fun choosingTheSameAccountAgainKeepsTheRunningSession() {
        makeAvailable("user-a")
        walking("start", startArgs("walk-a"))
        // Clearing the queue makes any start or stop after this point show up on its own.
        shadowOf(app).clearStartedServices()
        // Choosing the current account again leaves the session active and stops no service.
        walking("setActiveAccount", mapOf("userId" to "user-a"))
        assertEquals("active", state()["status"])
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun serviceIgnoresFixesAndStopsWhenNoSessionIsActive() {
        makeAvailable("user-a")
        // Resume without a session still starts the service; it must stop itself.
        walking("resume")
        // The resume intent arrives while no session exists, so the service stops itself and never
        // registers for location updates.
        val service = startRecordedService(ACTION_RESUME)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())

        // A fix arriving after pause is rejected, so nothing is sent or saved.
        walking("start", startArgs("walk-a"))
        val running = startRecordedService(ACTION_START)
        walking("pause")
        // The listener is attached after pause, so its size before the fix is the baseline.
        val events = dart.listen(EVENTS)
        val before = events.size
        sendFix(35.7000, 51.4000, System.currentTimeMillis())
        // The service from the start call is still running, yet the paused session gets no event
        // and no point.
        assertEquals(before, events.size)
        assertEquals(0, (state()["points"] as List<*>).size)
        running.destroy()
    }

    /**
     * Clears every blocker the availability test walks through: permission, the location switch,
     * the GPS provider, then the account.
     */
    private fun makeAvailable(userId: String) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        walking("setActiveAccount", mapOf("userId" to userId))
        // Choosing the first account stops any service; later checks look at their own stops.
        shadowOf(app).nextStoppedService
    }

    /**
     * Takes the next intent the plugin started, checks its action, and runs onCreate and
     * onStartCommand with no flags and start id 1, since Robolectric does not run started services
     * on its own.
     */
    private fun startRecordedService(action: String): ServiceController<WalkingTrackingService> {
        val intent: Intent = shadowOf(app).nextStartedService
        assertEquals(action, intent.action)
        return Robolectric.buildService(WalkingTrackingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Counts fixes across a test so each simulated fix gets a later elapsed-realtime stamp.
     */
    private var fixCount = 0L

    /**
     * Builds a GPS fix with 5 m accuracy and the given wall time, hands it to the shadow manager,
     * then lets the Dart side run.
     */
    private fun sendFix(latitude: Double, longitude: Double, timeMillis: Long) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = timeMillis
            // The shadow drops fixes closer together than the requested interval.
            elapsedRealtimeNanos = ++fixCount * 10_000_000_000L
        }
        shadowOf(locationManager).simulateLocation(fix)
        dart.idle()
    }

    /**
     * Longitude is fixed at 51.4 to match every fix these tests send, so only latitude varies.
     */
    private fun metersBetween(fromLatitude: Double, toLatitude: Double): Double {
        val result = FloatArray(1)
        Location.distanceBetween(fromLatitude, 51.4, toLatitude, 51.4, result)
        return result[0].toDouble()
    }

    /**
     * A complete start request; start echoes the day and the daily step count back as the step
     * baseline.
     */
    private fun startArgs(sessionId: String) = mapOf(
        "sessionId" to sessionId,
        "stepBaselineDayMillis" to 20_250L,
        "stepBaselineDailySteps" to 4_000,
    )

    /**
     * Shorthand for a successful call on the walking channel; walkingMap and state below read its
     * result as a map.
     */
    private fun walking(method: String, arguments: Any? = null): Any? = dart.success(CHANNEL, method, arguments)

    private fun walkingMap(method: String, arguments: Any? = null): Map<*, *> = walking(method, arguments) as Map<*, *>

    private fun state(): Map<*, *> = walkingMap("getState")

    /**
     * The channel names and service actions the plugin is expected to use.
     */
    private companion object {
        const val CHANNEL = "com.evlavio.ravand/walking_tracking"
        const val EVENTS = "com.evlavio.ravand/walking_tracking/events"
        const val ACTION_START = "com.evlavio.ravand.fitness.WALKING_START"
        const val ACTION_RESUME = "com.evlavio.ravand.fitness.WALKING_RESUME"
    }
}
