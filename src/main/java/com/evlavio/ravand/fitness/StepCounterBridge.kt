/*
 * Connects a Flutter method channel and event channel to native step counting, choosing between a
 * step-counter sensor read by StepCounterForegroundService and the LocalRecordingStepCounter
 * client as a fallback. The tracking flag and the chosen mode are kept in StepCounterStore, and
 * most calls read them back before acting. Live updates reach Dart by one of two routes: in sensor
 * mode a broadcast receiver forwards STEP_UPDATE intents to the event sink, and in recording mode
 * a main-thread runnable re-reads steps every 30 seconds. Both routes need eventSink, which
 * onListen sets. onCancel, dispose, stopTracking and setActiveAccount tear both routes down.
 */
package com.evlavio.ravand.fitness

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges step tracking (SensorManager + foreground service, or the
 * Recording API as fallback) to Dart.
 */
class StepCounterBridge(
    private val activity: Activity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Receivers and services are tied to the application context. The activity itself is only used
     * for the permission check in availability.
     */
    private val appContext: Context = activity.applicationContext
    private val store = StepCounterStore(appContext)
    /**
     * The recording client gets the same store. readHistory relies on this when it returns
     * store.history after a readAndPersist call.
     */
    private val recording = LocalRecordingStepCounter(appContext, store)
    private val sensorManager =
        appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val methodChannel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        METHOD_CHANNEL,
    )
    private val eventChannel = EventChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        EVENT_CHANNEL,
    )
    /**
     * recordingPoll is posted to this handler, so the poll body runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A non-null sink means Dart is listening. The receiver, the poll loop and the post-start
     * hooks check it before sending or scheduling anything.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Tracks registration so that a receiver is never registered twice or unregistered when it is
     * not registered.
     */
    private var receiverRegistered = false
    /**
     * Set while a poll read is pending, so that a poll firing in the meantime reschedules itself
     * instead of starting a second read.
     */
    private var recordingPollInFlight = false

    /**
     * Forwards the service's step broadcasts to Dart. Missing int extras become 0, and a missing
     * timestamp becomes the current time.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "com.evlavio.ravand.fitness.STEP_UPDATE") return
            // Updates that arrive while no one is listening are dropped, not buffered.
            val sink = eventSink ?: return
            sink.success(
                mapOf(
                    "day" to intent.getStringExtra("day"),
                    "dailySteps" to intent.getIntExtra(
                        "dailySteps",
                        0,
                    ),
                    "cumulativeSteps" to intent.getIntExtra(
                        "cumulativeSteps",
                        0,
                    ),
                    "bootSessionId" to intent.getStringExtra(
                        "bootSessionId",
                    ),
                    "recordedAtMillis" to intent.getLongExtra(
                        "recordedAtMillis",
                        System.currentTimeMillis(),
                    ),
                ),
            )
        }
    }

    /**
     * Self-rescheduling poll for recording mode. It stops without rescheduling once the sink is
     * gone, tracking is off, the mode is no longer recording, or the client is unsupported. Both
     * read callbacks clear the in-flight flag and reschedule, so a failed read does not end the
     * loop. Only the newest snapshot of the one-day read is sent.
     */
    private val recordingPoll = object : Runnable {
        override fun run() {
            if (eventSink == null) return
            if (!store.isTrackingEnabled() || store.trackingMode() != StepCounterStore.MODE_RECORDING_API) {
                return
            }
            if (!recording.isSupported()) return
            // A read is still pending, so the poll tries again after the next interval instead of
            // overlapping reads.
            if (recordingPollInFlight) {
                scheduleRecordingPoll()
                return
            }
            recordingPollInFlight = true
            recording.readAndPersist(
                days = 1,
                onSuccess = { snapshots ->
                    recordingPollInFlight = false
                    snapshots.lastOrNull()?.let { snapshot ->
                        eventSink?.success(snapshot.toMap())
                    }
                    scheduleRecordingPoll()
                },
                onError = {
                    recordingPollInFlight = false
                    scheduleRecordingPoll()
                },
            )
        }
    }

    /**
     * The handlers are attached during construction, so the bridge answers calls as soon as it
     * exists. dispose detaches them.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getAvailability" -> result.success(availability())
            "startTracking" -> startTracking(result)
            "stopTracking" -> stopTracking(result)
            "isTracking" -> result.success(store.isTrackingEnabled())
            "readCurrent" -> readCurrent(result)
            "getHistory" -> {
                // Defaults to 31 days. readHistory later clamps the value to 1..370.
                val days = call.argument<Int>("days") ?: 31
                readHistory(days, result)
            }
            "getHourlyHistory" -> {
                // Hourly history is read straight from the store, with no recording refresh and no
                // clamping of days.
                val days = call.argument<Int>("days") ?: 56
                val snapshots = store.hourlyHistory(days).map { it.toMap() }
                result.success(snapshots)
            }
            "setPersistentNotificationEnabled" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                store.setStepCountNotificationEnabled(enabled)
                // In recording mode the service runs only for the notification, so changing this
                // setting may start or stop it.
                reconcileForegroundService()
                result.success(null)
            }
            "isPersistentNotificationEnabled" -> {
                result.success(store.isStepCountNotificationEnabled())
            }
            "setActiveAccount" -> {
                setActiveAccount(call.argument<String>("userId"), result)
            }
            "setStepNotificationGoal" -> {
                val goal = call.argument<Int>("goal")
                // A zero, negative or missing goal is stored as null.
                store.setStepNotificationGoal(goal?.takeIf { it > 0 })
                reconcileForegroundService()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * When tracking is off, the listener gets one cached snapshot and no live route is started. In
     * recording mode, removing callbacks before posting keeps a repeated onListen from running two
     * poll loops.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        if (!store.isTrackingEnabled()) {
            store.currentSnapshot()?.let { events?.success(it.toMap()) }
            return
        }
        when (store.trackingMode()) {
            StepCounterStore.MODE_RECORDING_API -> {
                mainHandler.removeCallbacks(recordingPoll)
                mainHandler.post(recordingPoll)
            }
            else -> {
                registerReceiverIfNeeded()
                ensureSensorServiceStarted()
                // In sensor mode the cached snapshot is sent at once, so Dart has a value before
                // the first broadcast arrives.
                store.currentSnapshot()?.let { events?.success(it.toMap()) }
            }
        }
    }

    /**
     * Stops both live routes but leaves the tracking flag set and the foreground service running.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
        mainHandler.removeCallbacks(recordingPoll)
        unregisterReceiverIfNeeded()
    }

    /**
     * Also releases the recording client and detaches both channel handlers. The foreground
     * service is not stopped here.
     */
    fun dispose() {
        mainHandler.removeCallbacks(recordingPoll)
        unregisterReceiverIfNeeded()
        recording.dispose()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
    }

    /**
     * Tears down every live route and the service before switching accounts. Tracking is then
     * restored from the state read after the switch. The order of attempts is: a saved recording
     * mode that is still supported, then the sensor service, then a new recording subscription. If
     * none works, tracking is disabled. Dart always gets null, and a failure shows only as
     * tracking being disabled.
     */
    private fun setActiveAccount(userId: String?, result: MethodChannel.Result) {
        mainHandler.removeCallbacks(recordingPoll)
        unregisterReceiverIfNeeded()
        appContext.stopService(Intent(appContext, StepCounterForegroundService::class.java))
        store.setActiveAccount(userId)
        // A null or blank user, or a switched-to state with tracking off, leaves everything
        // stopped.
        if (userId.isNullOrBlank() || !store.isTrackingEnabled()) {
            result.success(null)
            return
        }
        if (store.trackingMode() == StepCounterStore.MODE_RECORDING_API && recording.isSupported()) {
            recording.subscribe(
                onSuccess = {
                    reconcileForegroundService()
                    if (eventSink != null) {
                        mainHandler.removeCallbacks(recordingPoll)
                        mainHandler.post(recordingPoll)
                    }
                    result.success(null)
                },
                onError = {
                    store.setTrackingEnabled(false)
                    result.success(null)
                },
            )
            return
        }
        // Also reached when a saved recording mode is no longer supported, so such an account may
        // move to sensor mode.
        if (stepCounterSensorAvailable()) {
            store.setTrackingEnabled(true, StepCounterStore.MODE_SENSOR_MANAGER)
            if (ensureSensorServiceStarted()) {
                subscribeRecordingBestEffort()
                if (eventSink != null) {
                    registerReceiverIfNeeded()
                }
                result.success(null)
                return
            }
        }
        // Reached when no sensor exists or the service failed to start.
        if (recording.isSupported()) {
            recording.subscribe(
                onSuccess = {
                    store.setTrackingEnabled(
                        true,
                        StepCounterStore.MODE_RECORDING_API,
                    )
                    reconcileForegroundService()
                    if (eventSink != null) {
                        mainHandler.removeCallbacks(recordingPoll)
                        mainHandler.post(recordingPoll)
                    }
                    result.success(null)
                },
                onError = {
                    store.setTrackingEnabled(false)
                    result.success(null)
                },
            )
            return
        }
        store.setTrackingEnabled(false)
        result.success(null)
    }

    /**
     * The permission check comes first. For example, an API 29 device with a sensor but without
     * ACTIVITY_RECOGNITION granted reports "permissionRequired", not "available".
     */
    private fun availability(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return "permissionRequired"
        }
        if (stepCounterSensorAvailable()) return "available"
        if (recording.isSupported()) return "available"
        return "sensorUnavailable"
    }

    /**
     * Replies true or false. The sensor is preferred whenever one exists, and recording is used
     * only on devices without it.
     */
    private fun startTracking(result: MethodChannel.Result) {
        if (availability() != "available") {
            result.success(false)
            return
        }
        if (stepCounterSensorAvailable()) {
            startSensorTracking(result)
        } else {
            startRecordingTracking(result)
        }
    }

    private fun startSensorTracking(result: MethodChannel.Result) {
        // The mode is saved before the service starts and cleared if the start fails, in which
        // case recording is tried if supported.
        store.setTrackingEnabled(true, StepCounterStore.MODE_SENSOR_MANAGER)
        if (!ensureSensorServiceStarted()) {
            store.setTrackingEnabled(false)
            if (recording.isSupported()) {
                startRecordingTracking(result)
            } else {
                result.success(false)
            }
            return
        }
        // A recording subscription is also opened next to the sensor, with its outcome ignored.
        subscribeRecordingBestEffort()
        if (eventSink != null) {
            registerReceiverIfNeeded()
        }
        result.success(true)
    }

    private fun startRecordingTracking(result: MethodChannel.Result) {
        if (!recording.isSupported()) {
            store.setTrackingEnabled(false)
            result.success(false)
            return
        }
        // The reply waits for a ten-day backfill. It is still true if that read fails, because the
        // subscription itself succeeded.
        recording.subscribe(
            onSuccess = {
                store.setTrackingEnabled(true, StepCounterStore.MODE_RECORDING_API)
                reconcileForegroundService()
                if (eventSink != null) {
                    mainHandler.removeCallbacks(recordingPoll)
                    mainHandler.post(recordingPoll)
                }
                recording.readAndPersist(
                    days = 10,
                    onSuccess = { result.success(true) },
                    onError = { result.success(true) },
                )
            },
            onError = {
                store.setTrackingEnabled(false)
                result.success(false)
            },
        )
    }

    private fun stepCounterSensorAvailable(): Boolean {
        return sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
    }

    private fun ensureSensorServiceStarted(): Boolean {
        if (!stepCounterSensorAvailable()) return false
        return ensureForegroundServiceStarted()
    }

    /**
     * Uses startForegroundService from API 26 on. Any throwable from the start call is caught and
     * reported as false.
     */
    private fun ensureForegroundServiceStarted(): Boolean {
        val serviceIntent = Intent(appContext, StepCounterForegroundService::class.java)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent)
            } else {
                appContext.startService(serviceIntent)
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Brings the service in line with the stored state. It always runs in sensor mode, runs in
     * recording mode only while the step notification is enabled, and is stopped when tracking is
     * off or the mode is unknown.
     */
    private fun reconcileForegroundService() {
        if (!store.isTrackingEnabled()) {
            appContext.stopService(Intent(appContext, StepCounterForegroundService::class.java))
            return
        }
        when (store.trackingMode()) {
            StepCounterStore.MODE_SENSOR_MANAGER -> {
                ensureSensorServiceStarted()
            }
            StepCounterStore.MODE_RECORDING_API -> {
                if (store.isStepCountNotificationEnabled()) {
                    ensureForegroundServiceStarted()
                } else {
                    appContext.stopService(Intent(appContext, StepCounterForegroundService::class.java))
                }
            }
            else -> {
                appContext.stopService(Intent(appContext, StepCounterForegroundService::class.java))
            }
        }
    }

    /**
     * Subscribes without waiting for or acting on the outcome. It does nothing when recording is
     * unsupported.
     */
    private fun subscribeRecordingBestEffort() {
        if (!recording.isSupported()) return
        recording.subscribe(onSuccess = {}, onError = {})
    }

    /**
     * The mode is captured before any teardown. In recording mode a final ten-day read is saved
     * before unsubscribing, and both outcomes reach finishStopTracking, so Dart always gets a
     * reply. In other modes the unsubscribe is not awaited.
     */
    private fun stopTracking(result: MethodChannel.Result) {
        val mode = store.trackingMode()
        mainHandler.removeCallbacks(recordingPoll)
        unregisterReceiverIfNeeded()
        if (mode == StepCounterStore.MODE_RECORDING_API && recording.isSupported()) {
            recording.readAndPersist(
                days = 10,
                onSuccess = {
                    recording.unsubscribe { finishStopTracking(result) }
                },
                onError = {
                    recording.unsubscribe { finishStopTracking(result) }
                },
            )
        } else {
            if (recording.isSupported()) {
                recording.unsubscribe {}
            }
            finishStopTracking(result)
        }
    }

    /**
     * Clears the flag, stops the service and replies null.
     */
    private fun finishStopTracking(result: MethodChannel.Result) {
        store.setTrackingEnabled(false)
        appContext.stopService(Intent(appContext, StepCounterForegroundService::class.java))
        result.success(null)
    }

    /**
     * Only recording mode triggers a live one-day read. Every other case, along with a failed or
     * empty read, returns the cached snapshot, which may be null.
     */
    private fun readCurrent(result: MethodChannel.Result) {
        if (!store.isTrackingEnabled() || store.trackingMode() != StepCounterStore.MODE_RECORDING_API) {
            result.success(store.currentSnapshot()?.toMap())
            return
        }
        if (!recording.isSupported()) {
            result.success(store.currentSnapshot()?.toMap())
            return
        }
        recording.readAndPersist(
            days = 1,
            onSuccess = { snapshots ->
                result.success(
                    snapshots.lastOrNull()?.toMap() ?: store.currentSnapshot()?.toMap(),
                )
            },
            onError = {
                result.success(store.currentSnapshot()?.toMap())
            },
        )
    }

    /**
     * For example, days=31 refreshes the last 10 days and then returns 31 days from the store, and
     * days=0 returns 1 day. The refresh depends on tracking and support, not on the mode. Dart
     * gets the stored history whether or not the refresh succeeds.
     */
    private fun readHistory(days: Int, result: MethodChannel.Result) {
        val clamped = days.coerceIn(1, 370)
        if (!store.isTrackingEnabled() || !recording.isSupported()) {
            result.success(store.history(clamped).map { it.toMap() })
            return
        }
        recording.readAndPersist(
            days = minOf(clamped, 10),
            onSuccess = { result.success(store.history(clamped).map { it.toMap() }) },
            onError = { result.success(store.history(clamped).map { it.toMap() }) },
        )
    }

    /**
     * Does nothing without a listener. Removing callbacks first keeps at most one delayed poll
     * pending.
     */
    private fun scheduleRecordingPoll() {
        if (eventSink == null) return
        mainHandler.removeCallbacks(recordingPoll)
        mainHandler.postDelayed(recordingPoll, RECORDING_POLL_INTERVAL_MS)
    }

    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return
        val filter = IntentFilter("com.evlavio.ravand.fitness.STEP_UPDATE")
        // From API 33 on, the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            appContext.registerReceiver(receiver, filter)
        }
        receiverRegistered = true
    }

    /**
     * An IllegalArgumentException from unregistering is swallowed, and the flag is reset either
     * way.
     */
    private fun unregisterReceiverIfNeeded() {
        if (!receiverRegistered) return
        try {
            appContext.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
            // Already unregistered; ignore.
        }
        receiverRegistered = false
    }

    private companion object {
        const val METHOD_CHANNEL = "com.evlavio.ravand/step_counter"
        const val EVENT_CHANNEL = "com.evlavio.ravand/step_counter/events"
        /**
         * Delay between recording-mode polls: 30 seconds.
         */
        const val RECORDING_POLL_INTERVAL_MS = 30_000L
    }
}
