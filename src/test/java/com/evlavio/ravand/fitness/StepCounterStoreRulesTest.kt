/*
 * Calls StepCounterStore directly, passing explicit cumulative counter values, boot session ids
 * and timestamps so that each counting rule can be checked with exact numbers. Before each test,
 * setUp builds a fresh store with user-a active and tracking on in sensor mode. Two tests also run
 * StepCounterForegroundService, and the readings it takes show up through the test's own store
 * instance. Times come from todayAt, and days come from dayFormat, both in the default zone.
 */
package com.evlavio.ravand.fitness

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The rules the step jobs rest on: sensor readings, reboots, midnight, bursts, recovery and Recording API imports. */
@RunWith(RobolectricTestRunner::class)
class StepCounterStoreRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private lateinit var store: StepCounterStore

    @Before
    fun setUp() {
        // The account is set before tracking is enabled, so tracking belongs to user-a.
        store = StepCounterStore(app)
        store.setActiveAccount("user-a")
        store.setTrackingEnabled(true, StepCounterStore.MODE_SENSOR_MANAGER)
    }

    @Test
    fun readingsCountDeltasWithinOneBootOnly() {
        val t0 = todayAt(10)
        // The first reading of a boot only sets the baseline, so it counts 0.
        assertEquals(0, store.handleSensorReading(1000, "boot-1", t0).steps)
        // 1050 - 1000 = 50.
        assertEquals(50, store.handleSensorReading(1050, "boot-1", t0 + 20_000).steps)
        // A counter that went back counts nothing, and the baseline follows it.
        assertEquals(50, store.handleSensorReading(1040, "boot-1", t0 + 40_000).steps)
        // The baseline went back to 1040, so 1060 adds 20, giving 70.
        assertEquals(70, store.handleSensorReading(1060, "boot-1", t0 + 60_000).steps)
        // A new boot restarts the counter: its first reading is only a baseline, whatever its value.
        assertEquals(70, store.handleSensorReading(1090, "boot-2", t0 + 80_000).steps)
        // 1120 - 1090 = 30 on top of 70 gives 100, and cumulativeSteps is the raw last reading.
        val last = store.handleSensorReading(1120, "boot-2", t0 + 100_000)
        assertEquals(100, last.steps)
        assertEquals(1120, last.cumulativeSteps)
        assertEquals("boot-2", last.bootSessionId)
    }

    @Test
    fun implausibleBurstsAreDroppedNotDeferred() {
        val t0 = todayAt(11)
        // 0 is the baseline.
        store.handleSensorReading(0, "boot-1", t0)
        // 10 s allow max(80, 50 + 24) = 80 steps.
        assertEquals(0, store.handleSensorReading(81, "boot-1", t0 + 10_000).steps)
        // The dropped burst still moved the baseline to 81, so 161 adds 80, which is exactly the
        // limit.
        assertEquals(80, store.handleSensorReading(161, "boot-1", t0 + 20_000).steps)
        // 60 s allow 300 + 24.
        assertEquals(404, store.handleSensorReading(485, "boot-1", t0 + 80_000).steps)
        // 810 - 485 = 325 is one over the limit and is dropped, while 810 becomes the baseline.
        assertEquals(404, store.handleSensorReading(810, "boot-1", t0 + 140_000).steps)
        // 820 - 810 = 10 in 10 s gives 414.
        assertEquals(414, store.handleSensorReading(820, "boot-1", t0 + 150_000).steps)
    }

    @Test
    fun midnightGivesTheWholeDeltaToTheNewDay() {
        // todayAt(0) is the start of today, local time.
        val midnight = todayAt(0)
        store.handleSensorReading(1000, "boot-1", midnight - 600_000)
        assertEquals(60, store.handleSensorReading(1060, "boot-1", midnight - 10_000).steps)
        // This reading came 30 s after the previous one, straddling midnight, yet all 40 steps go
        // to the new day.
        val first = store.handleSensorReading(1100, "boot-1", midnight + 20_000)
        assertEquals(dayFormat.format(Date(midnight)), first.day)
        assertEquals(40, first.steps)
        // history(2) lists the older day first.
        assertEquals(
            listOf(dayFormat.format(Date(midnight - 10_000)) to 60, first.day to 40),
            store.history(2).map { it.day to it.steps },
        )
        // The 40 new-day steps sit in hour 0.
        assertEquals(listOf(0 to 40), store.hourlyHistory(1).map { it.hour to it.steps })
    }

    @Test
    fun stepsWhileOffOrBeforeARestartAreNeverCredited() {
        val t0 = todayAt(12)
        store.handleSensorReading(1000, "boot-1", t0)
        store.handleSensorReading(1030, "boot-1", t0 + 10_000)
        // Turning tracking off and on drops the baseline, so 1060 only re-bases: 30 stays 30, and
        // 1080 then adds 20, giving 50.
        store.setTrackingEnabled(false)
        store.setTrackingEnabled(true, StepCounterStore.MODE_SENSOR_MANAGER)
        assertEquals(30, store.handleSensorReading(1060, "boot-1", t0 + 60_000).steps)
        assertEquals(50, store.handleSensorReading(1080, "boot-1", t0 + 70_000).steps)

        // The system restarting the sticky service (null intent) drops the baseline too.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { shadowOf(sensorManager).addSensor(it) }
        val service = Robolectric.buildService(StepCounterForegroundService::class.java).create().get()
        // onStartCommand is called by hand so that the later null-intent call can be made the same
        // way.
        service.onStartCommand(Intent(app, StepCounterForegroundService::class.java), 0, 1)
        feed(sensorManager, sensor, 2000f)
        feed(sensorManager, sensor, 2010f)
        // 2000 re-bases and 2010 adds 10.
        val before = store.currentSnapshot()!!.steps
        // After the null-intent restart, 2040 only re-bases and 2045 adds 5.
        service.onStartCommand(null, 0, 2)
        feed(sensorManager, sensor, 2040f)
        assertEquals(before, store.currentSnapshot()!!.steps)
        feed(sensorManager, sensor, 2045f)
        assertEquals(before + 5, store.currentSnapshot()!!.steps)
    }

    @Test
    fun serviceStopsItselfWhenItHasNothingToCarry() {
        // Tracking off: the service stops itself.
        store.setTrackingEnabled(false)
        val off = Robolectric.buildService(StepCounterForegroundService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(off.get()).isStoppedBySelf)
        // Sensor mode with no step sensor on the device.
        store.setTrackingEnabled(true, StepCounterStore.MODE_SENSOR_MANAGER)
        val noSensor = Robolectric.buildService(StepCounterForegroundService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(noSensor.get()).isStoppedBySelf)
        // Recording mode without the step-count notification.
        store.setTrackingEnabled(false)
        store.setTrackingEnabled(true, StepCounterStore.MODE_RECORDING_API)
        val recording = Robolectric.buildService(StepCounterForegroundService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(recording.get()).isStoppedBySelf)
        store.setStepCountNotificationEnabled(true)
        // Recording mode with the notification enabled is the one case here where the service
        // stays.
        val carried = Robolectric.buildService(StepCounterForegroundService::class.java).create().startCommand(0, 1)
        assertFalse(shadowOf(carried.get()).isStoppedBySelf)
    }

    @Test
    fun recordingImportsBuildOnTheSessionBaseAndNeverLowerTheCurrentHour() {
        val now = System.currentTimeMillis()
        val day = dayFormat.format(Date(now))
        val hour = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
        // One second past the start of the current hour, local time.
        val hourStart = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 1)
        }.timeInMillis
        // 300 sensor steps this hour, before the recording session starts.
        store.handleSensorReading(0, "boot-1", hourStart)
        // 80 in 1 s is within the 80-step floor, and 300 at +60 s gives 300 sensor steps this
        // hour.
        store.handleSensorReading(80, "boot-1", hourStart + 1_000)
        store.handleSensorReading(300, "boot-1", hourStart + 60_000)
        store.setTrackingEnabled(false)
        // Switching to recording mode starts a session whose base is the 300 steps already stored
        // for this hour.
        store.setTrackingEnabled(true, StepCounterStore.MODE_RECORDING_API)

        // 300 + 50 = 350; the next import of 80 replaces the 50, giving 300 + 80 = 380.
        assertEquals(350, store.importRecordingHour(day, hour, 50, now, authoritative = false).steps)
        // Imports in one session replace each other on the same base.
        assertEquals(380, store.importRecordingHour(day, hour, 80, now, authoritative = false).steps)
        // Not authoritative: a smaller count keeps the stored one; authoritative replaces it.
        assertEquals(380, store.importRecordingHour(day, hour, 10, now, authoritative = false).steps)
        // 300 + 10 = 310 would lower 380, so it is applied only when authoritative.
        assertEquals(310, store.importRecordingHour(day, hour, 10, now, authoritative = true).steps)

        // The reconciled day keeps 310, has no cumulative counter and uses the recording mode as
        // its session id.
        val reconciled = store.reconcileRecordingDay(day, now)
        assertEquals(310, reconciled.steps)
        assertNull(reconciled.cumulativeSteps)
        assertEquals(StepCounterStore.MODE_RECORDING_API, reconciled.bootSessionId)
        assertEquals(310, store.history(1).single().steps)
    }

    /**
     * No idle follows, since the listener receives the event inside sendSensorEventToListeners.
     */
    private fun feed(sensorManager: SensorManager, sensor: Sensor, cumulative: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(cumulative)).build(),
        )
    }

    /**
     * Hour 0 gives today's midnight.
     */
    private fun todayAt(hour: Int): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
