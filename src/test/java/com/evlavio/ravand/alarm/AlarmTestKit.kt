package com.evlavio.ravand.alarm

import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.evlavio.ravand.DartSide
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** Plays Dart on the alarm channel and the device through Robolectric's shadows. */
class AlarmTestKit {
    val app get() = RuntimeEnvironment.getApplication()

    init {
        // The ring screen's clock breathes forever; unpaused vsyncs would keep the looper busy.
        ShadowChoreographer.setPaused(true)
    }

    val dart: DartSide = DartSide.launch()
    val manager: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    fun call(method: String, arguments: Any? = null): Any? = dart.success(CHANNEL, method, arguments).also { idle() }

    fun errorOf(method: String, arguments: Any? = null): String? = dart.call(CHANNEL, method, arguments).errorCode

    /** Saves an alarm through the channel; the answer is its next trigger or null. */
    fun save(id: String, vararg fields: Pair<String, Any?>): Long? =
        call("save", mapOf("alarm" to mapOf("id" to id, "hour" to 6, "minute" to 30, *fields))) as Long?

    @Suppress("UNCHECKED_CAST")
    fun list(): List<Map<String, Any?>> = call("list") as List<Map<String, Any?>>

    fun stored(id: String) = AlarmStorage.find(app, id)

    fun scheduled(id: String) = manager.scheduledAlarms.filter { extras(it).getStringExtra("alarm_id") == id }

    fun extras(alarm: ShadowAlarmManager.ScheduledAlarm): Intent = shadowOf(alarm.operation).savedIntent

    /**
     * Fires the pending alarm of an id as AlarmManager would: the regular one, or the one flagged with
     * kind ("is_snooze", "is_verification"). Returns the ring service start, if any.
     */
    fun fire(id: String, kind: String? = null): Intent? {
        val alarm = scheduled(id).single { scheduled ->
            val extras = extras(scheduled)
            if (kind == null) !extras.hasExtra("is_snooze") && !extras.hasExtra("is_verification") else extras.hasExtra(kind)
        }
        manager.fireAlarm(alarm)
        idle()
        return nextStart()
    }

    fun nextStart(): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return null
            if (intent.component?.className == AlarmRingingService::class.java.name) return intent
        }
    }

    /** The ids whose ring service was stopped since the last look. */
    fun stopped(): List<String?> = generateSequence { shadowOf(app).nextStoppedService }
        .filter { it.component?.className == AlarmRingingService::class.java.name }
        .map { it.getStringExtra("alarm_id") }.toList()

    /** Runs the started ring service and returns its foreground notification. */
    fun ring(start: Intent?): Pair<AlarmRingingService, Notification> {
        val service = Robolectric.buildService(AlarmRingingService::class.java, start!!).create().startCommand(0, 1).get()
        return service to shadowOf(service).lastForegroundNotification
    }

    fun press(notification: Notification, title: String) {
        notification.actions.single { it.title == title }.actionIntent.send()
        idle()
    }

    fun screen(id: String, verification: Boolean = false) =
        Robolectric.buildActivity(AlarmRingActivity::class.java, AlarmRingActivity.intent(app, id, verification)).setup()

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun buttons(view: View): List<Button> = views(view).filterIsInstance<Button>()

    fun click(view: View, text: String) {
        buttons(view).single { it.text.toString() == text }.performClick()
        idle()
    }

    /** Runs the main looper a little ahead: Robolectric delivers broadcasts some milliseconds after they are sent. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    fun assertNoRing(start: Intent?) = assertEquals(null, start)

    companion object {
        const val CHANNEL = "com.evlavio.ravand/alarms"
        val zone: ZoneId get() = ZoneId.systemDefault()

        fun millis(date: LocalDate, hour: Int, minute: Int): Long =
            date.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()

        /** The next wall-clock hour:minute after the reference moment, today or later. */
        fun nextDaily(hour: Int, minute: Int, after: LocalDateTime = LocalDateTime.now()): Long {
            var date = after.toLocalDate()
            if (!date.atTime(LocalTime.of(hour, minute)).isAfter(after)) date = date.plusDays(1)
            return millis(date, hour, minute)
        }
    }
}
