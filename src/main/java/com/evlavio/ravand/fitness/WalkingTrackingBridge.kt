/*
 * Connects Flutter to native walking tracking: Dart method calls drive the shared
 * WalkingTrackingRuntime, per-account recovery records and the tracking service, and state reaches
 * Dart as snapshot maps on an event stream. Each mutating call changes the runtime, saves or
 * clears the active scope's recovery record, starts or stops the service, then broadcasts an
 * update intent. The receiver, registered only while Dart listens, turns each such intent into the
 * current snapshot tagged with its event kind. Reads first restore a saved paused session when the
 * runtime is not active.
 */
package com.evlavio.ravand.fitness

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WalkingTrackingBridge(
    private val activity: Activity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private val appContext = activity.applicationContext
    private val accountScope = WalkingAccountScopeStore(appContext)
    private val recoveryStore = WalkingTrackingRecoveryStore(appContext)
    /**
     * Null while Dart has no listener, and events are dropped during that time.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Guards against registering the receiver twice or unregistering one that was never
     * registered.
     */
    private var receiverRegistered = false
    private val methodChannel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        METHOD_CHANNEL,
    )
    private val eventChannel = EventChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        EVENT_CHANNEL,
    )
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the update action is handled, and it also catches broadcasts that the service
            // sends.
            if (intent?.action != "com.evlavio.ravand.fitness.WALKING_UPDATE") return
            val eventKind = intent.getStringExtra("eventKind")
            // The intent carries only a kind, so the payload is whatever the runtime holds at
            // delivery, plus eventKind, such as "state" from sendStateBroadcast.
            val payload = WalkingTrackingRuntime.snapshot().toMap() + mapOf("eventKind" to eventKind)
            eventSink?.success(payload)
        }
    }

    /**
     * Both handlers are bound on construction, and dispose unbinds them.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Baseline numbers are read as Number and then narrowed, because the Flutter codec may
        // decode a Dart int as Int or Long depending on its size.
        when (call.method) {
            "setActiveAccount" -> setActiveAccount(call.argument("userId"), result)
            "getAvailability" -> result.success(availability())
            "start" -> start(
                sessionId = call.argument("sessionId"),
                stepBaselineDayMillis = call.argument<Number>("stepBaselineDayMillis")
                    ?.toLong(),
                stepBaselineDailySteps = call.argument<Number>("stepBaselineDailySteps")
                    ?.toInt(),
                result = result,
            )
            "pause" -> pause(result)
            "resume" -> resume(result)
            "finish" -> finish(result)
            "cancel" -> cancel(result)
            "getState" -> result.success(restoredSnapshot().toMap())
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        // The receiver is registered before the first emit, so no update sent after the listener
        // attaches is lost.
        registerReceiverIfNeeded()
        events?.success(restoredSnapshot().toMap())
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        unregisterReceiverIfNeeded()
    }

    /**
     * Only detaches this bridge: the runtime, the service and the saved recovery records are left
     * as they are.
     */
    fun dispose() {
        unregisterReceiverIfNeeded()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
    }

    private fun setActiveAccount(userId: String?, result: MethodChannel.Result) {
        val previousScope = accountScope.activeScopeToken()
        val nextScope = accountScope.scopeTokenFor(userId)
        // Switching to the same scope, including null to null, changes nothing.
        if (previousScope == nextScope) {
            result.success(null)
            return
        }

        val currentSnapshot = WalkingTrackingRuntime.snapshot()
        // An unfinished session of the outgoing account is paused and saved under the old scope,
        // so it can be restored when that account becomes active again.
        if (previousScope != null &&
            currentSnapshot.sessionId != null &&
            currentSnapshot.status != WalkingRuntimeStatus.FINISHED
        ) {
            recoveryStore.save(previousScope, WalkingTrackingRuntime.pause())
        }
        // The order matters: tracking stops under the old account, the scope changes, and the
        // in-memory session is cancelled so that restoreForActiveScope loads the new scope's
        // record, if there is one.
        stopService()
        accountScope.setActiveAccount(userId)
        WalkingTrackingRuntime.cancel()
        restoreForActiveScope()
        sendStateBroadcast()
        result.success(null)
    }

    /**
     * Checks run in order and the first failure wins; for example, with an account set and
     * permission granted but location off, the result is "locationServicesDisabled".
     */
    private fun availability(): String = when {
        !accountScope.hasActiveAccount() -> "unavailable"
        !hasLocationPermission() -> "permissionRequired"
        !isLocationEnabled() -> "locationServicesDisabled"
        else -> "available"
    }

    private fun start(
        sessionId: String?,
        stepBaselineDayMillis: Long?,
        stepBaselineDailySteps: Int?,
        result: MethodChannel.Result,
    ) {
        // A blank id such as "  " trims to empty and is rejected like a missing one, and both
        // baseline values are required too.
        val normalizedSessionId = sessionId?.trim().orEmpty()
        if (normalizedSessionId.isEmpty() ||
            stepBaselineDayMillis == null ||
            stepBaselineDailySteps == null
        ) {
            result.error(
                "invalid_session",
                "Walking session baseline is incomplete.",
                null,
            )
            return
        }
        val availability = availability()
        if (availability != "available") {
            // The error message is the availability reason string, for example
            // "permissionRequired".
            result.error("walking_unavailable", availability, null)
            return
        }

        val snapshot = WalkingTrackingRuntime.start(
            id = normalizedSessionId,
            baselineDayMillis = stepBaselineDayMillis,
            baselineDailySteps = stepBaselineDailySteps,
        )
        // The state is saved before the service starts, so a failure below has to undo both the
        // recovery record and the runtime.
        persistCurrent(snapshot)
        // A throw from starting the service, sending the broadcast or replying makes the start
        // roll back and report walking_start_failed.
        runCatching {
            startService("com.evlavio.ravand.fitness.WALKING_START")
            sendStateBroadcast()
            result.success(snapshot.toMap())
        }
            .onFailure {
                clearRecoveryForActiveScope()
                WalkingTrackingRuntime.cancel()
                result.error("walking_start_failed", it.message, null)
            }
    }

    /**
     * Pause needs no availability check, and the paused snapshot is saved so it survives a process
     * restart or an account switch.
     */
    private fun pause(result: MethodChannel.Result) {
        val snapshot = WalkingTrackingRuntime.pause()
        persistCurrent(snapshot)
        stopService()
        sendStateBroadcast()
        result.success(snapshot.toMap())
    }

    private fun resume(result: MethodChannel.Result) {
        // Resume needs the same availability as start, because it starts the service again.
        if (availability() != "available") {
            result.error("walking_unavailable", availability(), null)
            return
        }

        val snapshot = WalkingTrackingRuntime.resume()
        persistCurrent(snapshot)
        startService("com.evlavio.ravand.fitness.WALKING_RESUME")
        sendStateBroadcast()
        result.success(snapshot.toMap())
    }

    private fun finish(result: MethodChannel.Result) {
        val snapshot = WalkingTrackingRuntime.finish()
        // Recovery is cleared after finishing, so a finished session is never restored later.
        clearRecoveryForActiveScope()
        stopService()
        sendStateBroadcast()
        result.success(snapshot.toMap())
    }

    private fun cancel(result: MethodChannel.Result) {
        // Recovery is cleared before the cancel, so nothing remains to restore the discarded
        // session.
        clearRecoveryForActiveScope()
        val snapshot = WalkingTrackingRuntime.cancel()
        stopService()
        sendStateBroadcast()
        result.success(snapshot.toMap())
    }

    private fun restoredSnapshot(): WalkingRuntimeSnapshot {
        restoreForActiveScope()
        return WalkingTrackingRuntime.snapshot()
    }

    /**
     * A live session is never overwritten by a saved one. Without an active account or a saved
     * record, the runtime stays unchanged; a loaded record comes back paused.
     */
    private fun restoreForActiveScope() {
        if (WalkingTrackingRuntime.isActive()) return
        val scopeToken = accountScope.activeScopeToken() ?: return
        recoveryStore.load(scopeToken)?.let { WalkingTrackingRuntime.restorePaused(it) }
    }

    /**
     * With no active account nothing is saved, so the session is kept only in memory.
     */
    private fun persistCurrent(snapshot: WalkingRuntimeSnapshot = WalkingTrackingRuntime.snapshot()) {
        val scopeToken = accountScope.activeScopeToken() ?: return
        recoveryStore.save(scopeToken, snapshot)
    }

    private fun clearRecoveryForActiveScope() {
        val scopeToken = accountScope.activeScopeToken() ?: return
        recoveryStore.clear(scopeToken)
    }

    private fun startService(action: String) {
        val intent = Intent(appContext, WalkingTrackingService::class.java)
            .setAction(action)
        // Start and resume must use a foreground start on API 26 and above, and any other action
        // uses a plain startService.
        if (
            action == "com.evlavio.ravand.fitness.WALKING_START" ||
            action == "com.evlavio.ravand.fitness.WALKING_RESUME"
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        } else {
            appContext.startService(intent)
        }
    }

    private fun stopService() {
        appContext.stopService(Intent(appContext, WalkingTrackingService::class.java))
    }

    private fun sendStateBroadcast() {
        // Limiting the intent to this package keeps the update inside the app, where this bridge's
        // receiver forwards it to Dart.
        appContext.sendBroadcast(
            Intent("com.evlavio.ravand.fitness.WALKING_UPDATE")
                .setPackage(appContext.packageName)
                .putExtra("eventKind", "state"),
        )
    }

    /**
     * Only fine location counts as granted, so an app holding just coarse location reports
     * permissionRequired.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    private fun isLocationEnabled(): Boolean {
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Before API 28 there is no single switch, so location counts as enabled when either the
        // GPS or the network provider is on.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.isLocationEnabled
        } else {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return
        val filter = IntentFilter("com.evlavio.ravand.fitness.WALKING_UPDATE")
        // On API 33 and above the receiver must declare that it is not exported, so only this
        // app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterReceiverIfNeeded() {
        if (!receiverRegistered) return
        // A receiver that is already gone is tolerated, and the flag is reset in either case.
        try {
            appContext.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // Receiver was already unregistered.
        }
        receiverRegistered = false
    }

    private companion object {
        /**
         * These names must match the channels opened on the Dart side, or calls and events will
         * not connect.
         */
        const val METHOD_CHANNEL = "com.evlavio.ravand/walking_tracking"
        const val EVENT_CHANNEL = "com.evlavio.ravand/walking_tracking/events"
    }
}
