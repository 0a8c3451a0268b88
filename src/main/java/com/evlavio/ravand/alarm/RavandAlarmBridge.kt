package com.evlavio.ravand.alarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges the device alarms (AlarmStorage and AlarmScheduler) to Dart. Alarms cross the channel as
 * maps and are stored as JSONObjects; JSONObject(Map) wraps nested maps and lists on the way in,
 * toMap unwraps them on the way out.
 */
class RavandAlarmBridge(
    private val activity: Activity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    private val appContext: Context = activity.applicationContext
    private val channel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        CHANNEL_NAME,
    )
    /**
     * The openExactSettings call waiting for the settings screen to return.
     */
    private var pendingExactResult: MethodChannel.Result? = null

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "list" -> result.success(AlarmStorage.list(appContext).map { it.toMap() })
            "findLinked" -> linked(result) {
                AlarmStorage.findLinked(
                    appContext,
                    call.argument<String>("sourceType").orEmpty(),
                    call.argument<String>("sourceId").orEmpty(),
                )?.toMap()
            }
            "listLinked" -> linked(result) {
                AlarmStorage.listLinked(appContext, call.argument<String>("sourceType").orEmpty())
                    .map { it.toMap() }
            }
            "deleteLinked" -> linked(result) {
                // Each removed alarm is cancelled too; Dart gets the removed ids.
                AlarmStorage.deleteLinked(
                    appContext,
                    call.argument<String>("sourceType").orEmpty(),
                    call.argument<String>("sourceId").orEmpty(),
                ).onEach { AlarmScheduler.cancel(appContext, it) }
            }
            "save" -> {
                val alarm = call.argument<Map<String, Any?>>("alarm")?.let { JSONObject(it) }
                if (alarm == null || alarm.optString("id").isBlank()) {
                    result.error("invalid_alarm", "An alarm with an id is required.", null)
                    return
                }
                AlarmStorage.save(appContext, alarm)
                // The next trigger in epoch milliseconds, or null when the alarm is not scheduled.
                result.success(AlarmScheduler.schedule(appContext, alarm))
            }
            "delete" -> {
                val id = call.argument<String>("id").orEmpty()
                AlarmScheduler.cancel(appContext, id)
                AlarmStorage.delete(appContext, id)
                result.success(null)
            }
            "setEnabled" -> {
                val id = call.argument<String>("id").orEmpty()
                val enabled = call.argument<Boolean>("enabled") ?: false
                val alarm = AlarmStorage.setEnabled(appContext, id, enabled)
                if (alarm != null && enabled) {
                    result.success(AlarmScheduler.schedule(appContext, alarm))
                } else {
                    AlarmScheduler.cancel(appContext, id)
                    result.success(null)
                }
            }
            "activateOwner" -> {
                AlarmScheduler.activateOwner(appContext, call.argument<String>("userId"))
                result.success(null)
            }
            "setProductAccess" -> {
                AlarmStorage.setProductAccess(
                    appContext,
                    call.argument<Boolean>("linkedAlarmsAllowed") ?: false,
                    call.argument<Boolean>("advancedWakeAllowed") ?: false,
                )
                result.success(null)
            }
            "defaultLinkedPrivacy" -> result.success(AlarmStorage.defaultLinkedPrivacy(appContext))
            "setDefaultLinkedPrivacy" -> {
                AlarmStorage.setDefaultLinkedPrivacy(appContext, call.argument<String>("value").orEmpty())
                result.success(null)
            }
            "consumePendingSourceOpen" -> {
                result.success(AlarmStorage.consumePendingSourceOpen(appContext)?.toMap())
            }
            "canScheduleExact" -> result.success(AlarmScheduler.canScheduleExact(appContext))
            "openExactSettings" -> openExactSettings(result)
            "rescheduleAll" -> {
                AlarmScheduler.rescheduleAll(appContext)
                result.success(null)
            }
            "testRing" -> {
                val alarm = call.argument<Map<String, Any?>>("alarm")?.let { JSONObject(it) }
                    ?: JSONObject()
                result.success(testRing(alarm))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Answers the settings screen's result with canScheduleExact; true only for its request code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_EXACT_ALARM_SETTINGS) return false
        pendingExactResult?.success(AlarmScheduler.canScheduleExact(appContext))
        pendingExactResult = null
        return true
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        pendingExactResult = null
    }

    /**
     * Linked alarms need the linked-alarm access that AlarmStorage keeps.
     */
    private fun linked(result: MethodChannel.Result, block: () -> Any?) {
        if (!AlarmStorage.linkedAlarmsAllowed(appContext)) {
            result.error("linked_alarms_not_allowed", "Linked alarms are not available.", null)
            return
        }
        result.success(block())
    }

    private fun openExactSettings(result: MethodChannel.Result) {
        // Before Android 12 there is no settings screen, and exact alarms are allowed.
        val intent = AlarmScheduler.exactSettingsIntent(appContext)
        if (intent == null) {
            result.success(AlarmScheduler.canScheduleExact(appContext))
            return
        }
        // A NEW_TASK activity started for a result answers at once with a cancel, before the user
        // has chosen anything.
        intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        pendingExactResult?.success(AlarmScheduler.canScheduleExact(appContext))
        pendingExactResult = result
        activity.startActivityForResult(intent, REQUEST_EXACT_ALARM_SETTINGS)
    }

    /**
     * Earlier test alarms are removed first. The test alarm is a one-shot copy under its own id, so
     * the alarm it was made from is untouched; it rings at once through AlarmReceiver, and its
     * dismiss deletes it. The ringing state is reset so the test takes the ring slot instead of
     * queueing behind a ring that never finished.
     */
    private fun testRing(source: JSONObject): String {
        AlarmStorage.testAlarmIds(appContext).forEach {
            AlarmScheduler.cancel(appContext, it)
            AlarmStorage.delete(appContext, it)
        }
        AlarmStorage.resetRingingState(appContext)
        val id = "test-${UUID.randomUUID()}"
        val alarm = JSONObject(source.toString()).apply {
            put("id", id)
            put("testOnly", true)
            put("enabled", true)
            put("repeatMode", "once")
        }
        AlarmStorage.save(appContext, alarm)
        appContext.sendBroadcast(
            Intent(appContext, AlarmReceiver::class.java).putExtra("alarm_id", id),
        )
        return id
    }

    private fun JSONObject.toMap(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        keys().forEach { key -> map[key] = fromJson(opt(key)) }
        return map
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.toMap()
        is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private companion object {
        const val CHANNEL_NAME = "com.evlavio.ravand/alarms"
        const val REQUEST_EXACT_ALARM_SETTINGS = 4207
    }
}
