/*
 * Drives the step counter channel from a simulated Dart side and checks each answer against
 * Robolectric's shadowed device: granted permissions, a registered step sensor, an installed Play
 * services package, and which foreground services were started or stopped. Each test pins the
 * global boot count at 3 before launching a fresh DartSide, which is why readings report the
 * session "boot-3". Starting the service only queues its intent on the shadow application, so
 * startService takes that intent and runs the service through Robolectric. feed then pushes sensor
 * events and idles Dart so event listeners see them, and notificationText reads the last
 * notification posted.
 */
package com.evlavio.ravand.fitness

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import com.evlavio.ravand.DartSide
import com.google.android.gms.fitness.LocalRecordingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** C1 to C5: the step counter channel, its foreground service and the Recording API mode, played from Dart. */
@RunWith(RobolectricTestRunner::class)
class StepCounterChannelTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * The channel's "day" values are compared against this yyyy-MM-dd form of the current date in
     * the default zone.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        // Set before DartSide.launch so the boot session id seen later is "boot-3".
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
        dart = DartSide.launch()
    }

    @Test
    fun availabilityThenSensorTrackingStartsAndStopsTheService() {
        // The checks run in a fixed order: without ACTIVITY_RECOGNITION the answer is
        // permissionRequired; with it but no sensor, sensorUnavailable; and startTracking then
        // refuses with false.
        assertEquals("permissionRequired", steps("getAvailability"))
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertEquals("sensorUnavailable", steps("getAvailability"))
        assertEquals(false, steps("startTracking"))

        // Once a TYPE_STEP_COUNTER sensor exists, availability flips to available.
        addStepSensor()
        assertEquals("available", steps("getAvailability"))
        // Tracking state is kept per account (see accountsKeepStepsAndNotificationSettingsApart),
        // so an account is chosen before tracking starts.
        steps("setActiveAccount", mapOf("userId" to "user-a"))
        assertEquals(true, steps("startTracking"))
        assertEquals(true, steps("isTracking"))
        // nextStartedService pops the oldest queued start, which must be the step service.
        assertEquals(StepCounterForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // Drains earlier stops so the check after stopTracking sees only the stop that
        // stopTracking caused.
        while (shadowOf(app).nextStoppedService != null) Unit
        assertNull(steps("stopTracking"))
        assertEquals(false, steps("isTracking"))
        assertEquals(StepCounterForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun sensorReadingsReachTheEventChannelThroughTheService() {
        val sensor = trackWithSensor("user-a")
        // Listening before any reading means events collects every payload, one per reading.
        val events = dart.listen(EVENTS)
        val service = startService()
        // Running the service registers it as the listener for this sensor.
        assertTrue(shadowOf(sensorManager).hasListener(service.get(), sensor))

        // 1000 is only a baseline; 1030 gives 1030 - 1000 = 30 daily steps, while cumulativeSteps
        // carries the raw counter value.
        feed(sensor, 1000f)
        feed(sensor, 1030f)
        assertEquals(2, events.size)
        val last = events.last() as Map<*, *>
        assertEquals(today, last["day"])
        assertEquals(30, last["dailySteps"])
        assertEquals(1030, last["cumulativeSteps"])
        assertEquals("boot-3", last["bootSessionId"])
        // The notification shows the daily count, 30, followed by a unit.
        assertEquals("30 قدم", notificationText())

        // Destroying the service removes its sensor listener.
        service.destroy()
        assertFalse(shadowOf(sensorManager).hasListener(service.get()))
    }

    @Test
    fun readCurrentHistoryAndHourlyHistoryAnswerFromTheStore() {
        val sensor = trackWithSensor("user-a")
        startService()
        // Baseline 500, then 545 gives 45 steps.
        feed(sensor, 500f)
        feed(sensor, 545f)

        val current = steps("readCurrent") as Map<*, *>
        assertEquals(45, current["steps"])
        assertEquals(545, current["cumulativeSteps"])
        // Only today has steps, so the seven-day window yields a single entry.
        val history = steps("getHistory", mapOf("days" to 7)) as List<*>
        assertEquals(listOf(today to 45), history.map { (it as Map<*, *>)["day"] to it["steps"] })
        val hourly = steps("getHourlyHistory") as List<*>
        // The current local hour is the one the single hourly entry is expected to carry.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        assertEquals(listOf(Triple(today, hour, 45)), hourly.map { (it as Map<*, *>).let { h -> Triple(h["day"], h["hour"], h["steps"]) } })
    }

    @Test
    fun accountsKeepStepsAndNotificationSettingsApart() {
        val sensor = trackWithSensor("user-a")
        val service = startService()
        feed(sensor, 1000f)
        feed(sensor, 1030f)
        steps("setPersistentNotificationEnabled", mapOf("enabled" to true))
        steps("setStepNotificationGoal", mapOf("goal" to 8000))
        // Changing the notification settings queues another start of the service.
        assertNotNull(shadowOf(app).nextStartedService)
        // A second start command makes the running service post its notification again, now
        // showing count / goal.
        service.startCommand(0, 2)
        assertEquals("30 / 8000 قدم", notificationText())

        // user-b has no tracking, snapshot, history or notification setting of its own.
        steps("setActiveAccount", mapOf("userId" to "user-b"))
        assertEquals(false, steps("isTracking"))
        assertNull(steps("readCurrent"))
        assertEquals(emptyList<Any>(), steps("getHistory"))
        assertEquals(false, steps("isPersistentNotificationEnabled"))

        // Switching back restores user-a's tracking, 30 steps and notification setting.
        steps("setActiveAccount", mapOf("userId" to "user-a"))
        assertEquals(true, steps("isTracking"))
        assertEquals(30, (steps("readCurrent") as Map<*, *>)["steps"])
        assertEquals(true, steps("isPersistentNotificationEnabled"))
        // A goal of 0 clears it.
        steps("setStepNotificationGoal", mapOf("goal" to 0))
        // With the goal cleared, the reposted text drops the "/ goal" part.
        service.startCommand(0, 3)
        assertEquals("30 قدم", notificationText())
    }

    @Test
    fun recordingApiModeServesStepsWhenNoSensorExists() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // No sensor is added in this test. One version below the Recording API minimum leaves
        // steps unavailable; the minimum itself makes them available.
        installPlayServices(LocalRecordingClient.LOCAL_RECORDING_CLIENT_MIN_VERSION_CODE.toLong() - 1)
        assertEquals("sensorUnavailable", steps("getAvailability"))
        installPlayServices(LocalRecordingClient.LOCAL_RECORDING_CLIENT_MIN_VERSION_CODE.toLong())
        assertEquals("available", steps("getAvailability"))
        steps("setActiveAccount", mapOf("userId" to "user-a"))
        assertEquals(true, steps("startTracking"))
        // Without the step-count notification, recording mode needs no service.
        assertNull(shadowOf(app).nextStartedService)

        // Play services collects steps under the subscription; the poll reads them on listen.
        assertTrue(LocalRecordingClient.recordSteps(app, System.currentTimeMillis() - 1, 120))
        val events = dart.listen(EVENTS)
        // Idling lets the poll run and emit the 120 recorded steps.
        dart.idle()
        assertEquals(120, (events.last() as Map<*, *>)["steps"])
        // A further 30 recorded steps add up to 150.
        assertTrue(LocalRecordingClient.recordSteps(app, System.currentTimeMillis() - 1, 30))
        val current = steps("readCurrent") as Map<*, *>
        assertEquals(150, current["steps"])
        // In recording mode the session id is "recording_api" rather than a boot id.
        assertEquals("recording_api", current["bootSessionId"])
        assertEquals(listOf(150), (steps("getHourlyHistory") as List<*>).map { (it as Map<*, *>)["steps"] })

        // The notification brings the service up, for the notification alone.
        steps("setPersistentNotificationEnabled", mapOf("enabled" to true))
        // Picks up the start that enabling the notification queued.
        val service = startService()
        // The service keeps running for the notification but registers no sensor listener.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        assertEquals("150 قدم", notificationText())

        assertNull(steps("stopTracking"))
        assertEquals(false, steps("isTracking"))
        // Unsubscribed: Play services keeps collecting nothing.
        assertFalse(LocalRecordingClient.recordSteps(app, System.currentTimeMillis(), 5))
        assertEquals(150, (steps("getHistory") as List<*>).map { (it as Map<*, *>)["steps"] }.single())
    }

    /**
     * Every call goes to CHANNEL; the tests treat its return value as the channel's answer.
     */
    private fun steps(method: String, arguments: Any? = null): Any? = dart.success(CHANNEL, method, arguments)

    /**
     * Registered with the shadow sensor manager, so the code under test can find a step counter.
     */
    private fun addStepSensor(): Sensor =
        ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { shadowOf(sensorManager).addSensor(it) }

    /**
     * Permission, sensor, account and a successful startTracking are the preconditions shared by
     * the sensor tests.
     */
    private fun trackWithSensor(userId: String): Sensor {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val sensor = addStepSensor()
        steps("setActiveAccount", mapOf("userId" to userId))
        assertEquals(true, steps("startTracking"))
        return sensor
    }

    /** Runs the service the bridge asked for, as the system would. */
    private fun startService(): ServiceController<StepCounterForegroundService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(StepCounterForegroundService::class.java.name, intent.component?.className)
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1, which is the sequence the system would perform.
        return Robolectric.buildService(StepCounterForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Each event carries one float, the cumulative counter; idling Dart afterwards delivers the
     * resulting event.
     */
    private fun feed(sensor: Sensor, cumulative: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(cumulative)).build(),
        )
        dart.idle()
    }

    private fun installPlayServices(versionCode: Long) {
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.google.android.gms"
                longVersionCode = versionCode
                applicationInfo = ApplicationInfo().apply {
                    packageName = "com.google.android.gms"
                    enabled = true
                }
            },
        )
    }

    private fun notificationText(): String? {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the most recently posted notification is read.
        return shadowOf(manager).allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    private companion object {
        const val CHANNEL = "com.evlavio.ravand/step_counter"
        const val EVENTS = "com.evlavio.ravand/step_counter/events"
    }
}
