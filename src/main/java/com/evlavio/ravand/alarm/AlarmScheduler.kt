/*
 * Schedules, snoozes, verifies and cancels alarms stored as JSON objects, each arming a broadcast
 * to AlarmReceiver through AlarmManager. The public methods first check the alarm against
 * AlarmStorage (owner visibility and runtime permission), then work out a trigger time, record any
 * runtime state in storage, and arm the alarm through scheduleAt or setAlarmClockSafely. Each
 * alarm id owns up to three broadcast PendingIntents (fire, snooze, verification) and two activity
 * intents, kept apart by prefixed request codes. Because of this, cancel can find each one again,
 * and rescheduleAll can rebuild everything after the owner changes or the stored state changes.
 */
package com.evlavio.ravand.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

object AlarmScheduler {
    private const val ACTION_FIRE = "com.evlavio.ravand.alarm.FIRE"

    /**
     * Below API level 31 exact alarms need no special grant, so the check reports true.
     */
    fun canScheduleExact(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        } else {
            true
        }
    }

    /**
     * Returns null below API level 31, where that settings screen does not exist. The package URI
     * opens the page for this app, and NEW_TASK lets a non-activity context start it.
     */
    fun exactSettingsIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Returns the armed trigger time in epoch milliseconds, or null after cancelling anything
     * already armed when the alarm is disabled, suspended, hidden, not allowed, or has no future
     * time.
     */
    fun schedule(context: Context, alarm: JSONObject): Long? {
        val alarmId = alarm.optString("id")
        if (alarmId.isBlank() ||
            !alarm.optBoolean("enabled", true) ||
            alarm.optBoolean("suspended", false) ||
            !AlarmStorage.isVisibleForActiveOwner(context, alarm) ||
            !AlarmStorage.isRuntimeAllowed(context, alarm)
        ) {
            cancel(context, alarmId)
            return null
        }
        val trigger = nextTriggerMillis(alarm)
        if (trigger == null) {
            // A one-shot with a fixed date whose moment has passed is finished, so it is stored as
            // disabled rather than left enabled with nothing armed.
            if (alarm.optString("repeatMode") == "once" && alarm.optString("date").isNotBlank()) {
                markOneShotDismissed(context, alarm)
            }
            cancel(context, alarmId)
            return null
        }
        // A dateless one-shot gets the date it will fire on written back. Without it, a later
        // reschedule on the same day after the time has passed would roll it to tomorrow. With the
        // date stored, nextTriggerMillis returns null and the one-shot is closed instead.
        if (alarm.optString("repeatMode", "once") == "once" && alarm.optString("date").isBlank()) {
            val fireDate = Instant.ofEpochMilli(trigger)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .toString()
            alarm.put("date", fireDate)
            AlarmStorage.save(context, alarm)
        }
        scheduleAt(context, alarm, trigger)
        return trigger
    }

    /**
     * Records the snooze time before arming, so rescheduleAll can restore it. Unlike schedule, it
     * does not cancel when the checks fail.
     */
    fun scheduleSnooze(context: Context, alarm: JSONObject, triggerAt: Long) {
        if (!AlarmStorage.isVisibleForActiveOwner(context, alarm) ||
            !AlarmStorage.isRuntimeAllowed(context, alarm)
        ) return
        val id = alarm.optString("id")
        AlarmStorage.setSnoozedUntil(context, id, triggerAt)
        scheduleAt(context, alarm, triggerAt, snooze = true)
    }

    /**
     * Arms a separate verification alarm whose own request codes leave the regular and snooze
     * alarms of the same id untouched. It only arms when advanced wake is allowed.
     */
    fun scheduleWakeVerification(context: Context, alarm: JSONObject, triggerAt: Long) {
        if (
            !AlarmStorage.isVisibleForActiveOwner(context, alarm) ||
            !AlarmStorage.isRuntimeAllowed(context, alarm) ||
            !AlarmStorage.advancedWakeAllowed(context)
        ) return
        val id = alarm.optString("id")
        if (id.isBlank()) return
        AlarmStorage.setWakeVerificationAt(context, id, triggerAt)
        val manager = context.getSystemService(AlarmManager::class.java)
        val operation = verificationPendingIntent(
            context,
            id,
            PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val show = PendingIntent.getActivity(
            context,
            stableRequestCode("verify-show:$id"),
            AlarmRingActivity.intent(context, id, verification = true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        setAlarmClockSafely(manager, triggerAt, show, operation)
    }

    /**
     * Looks up each intent with FLAG_NO_CREATE, so nothing new is created just to be cancelled.
     * Cancelling the PendingIntent itself as well means later lookups return null.
     */
    fun cancel(context: Context, id: String) {
        if (id.isBlank()) return
        val manager = context.getSystemService(AlarmManager::class.java)
        listOfNotNull(
            pendingIntentIfExists(context, id, snooze = false),
            pendingIntentIfExists(context, id, snooze = true),
            verificationPendingIntentIfExists(context, id),
        ).forEach {
            manager.cancel(it)
            it.cancel()
        }
    }

    /**
     * Clears every stored alarm's armed intents before switching owner. Alarms of the previous
     * owner then stay off, while rescheduleAll arms those of the new one.
     */
    fun activateOwner(context: Context, userId: String?) {
        AlarmStorage.listAll(context).forEach { cancel(context, it.optString("id")) }
        AlarmStorage.setActiveOwner(context, userId)
        rescheduleAll(context)
    }

    /**
     * Each alarm is cancelled first, so an alarm that ends up hidden or failing is left unarmed.
     */
    fun rescheduleAll(context: Context) {
        val now = System.currentTimeMillis()
        AlarmStorage.listAll(context).forEach { alarm ->
            val id = alarm.optString("id")
            cancel(context, id)
            if (!AlarmStorage.isVisibleForActiveOwner(context, alarm)) {
                return@forEach
            }
            // A failure in one alarm is swallowed so the rest of the list is still scheduled.
            runCatching {
                // A pending wake verification takes precedence over both snooze and the regular
                // schedule while advanced wake allows it to be armed.
                val verificationAt = runtimeTriggerMillis(alarm, "wakeVerificationAt")
                // A stored time already in the past is moved to one second from now. For example,
                // a verification due ten minutes ago fires about one second after this runs.
                if (verificationAt != null && AlarmStorage.advancedWakeAllowed(context)) {
                    scheduleWakeVerification(
                        context,
                        alarm,
                        maxOf(verificationAt, now + 1_000),
                    )
                    return@forEach
                }
                val snoozed = runtimeTriggerMillis(alarm, "snoozedUntil")
                if (snoozed != null) {
                    scheduleSnooze(context, alarm, maxOf(snoozed, now + 1_000))
                } else {
                    schedule(context, alarm)
                }
            }
        }
    }

    /**
     * Works on the copy re-read from storage and keeps the first completion timestamp if one is
     * already present. Test-only alarms are left as they are.
     */
    fun markOneShotDismissed(context: Context, alarm: JSONObject) {
        if (alarm.optString("repeatMode") != "once" || alarm.optBoolean("testOnly", false)) return
        val id = alarm.optString("id")
        AlarmStorage.find(context, id)?.let { current ->
            current.put("enabled", false)
            if (!current.has("oneShotCompletedAt") || current.isNull("oneShotCompletedAt")) {
                current.put("oneShotCompletedAt", Instant.now().toString())
            }
            AlarmStorage.save(context, current)
        }
    }

    /**
     * The show intent is what the system offers the user for the upcoming alarm clock, while
     * operation is the broadcast that actually fires.
     */
    private fun scheduleAt(
        context: Context,
        alarm: JSONObject,
        triggerAt: Long,
        snooze: Boolean = false,
    ) {
        val manager = context.getSystemService(AlarmManager::class.java)
        val id = alarm.optString("id")
        val operation = if (snooze) {
            snoozePendingIntent(context, id, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            firePendingIntent(context, id, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val show = PendingIntent.getActivity(
            context,
            stableRequestCode("show:$id"),
            AlarmRingActivity.intent(context, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        setAlarmClockSafely(manager, triggerAt, show, operation)
        // A regular schedule replaces any pending snooze, so the snooze state in storage is reset.
        if (!snooze) AlarmStorage.resetSnooze(context, id)
    }

    /**
     * setAlarmClock throws SecurityException when exact alarms are not granted. The fallback keeps
     * the same time and operation but may be delivered later.
     */
    private fun setAlarmClockSafely(
        manager: AlarmManager,
        triggerAt: Long,
        showIntent: PendingIntent,
        operation: PendingIntent,
    ) {
        try {
            manager.setAlarmClock(
                AlarmManager.AlarmClockInfo(triggerAt, showIntent),
                operation,
            )
        } catch (_: SecurityException) {
            // Exact alarms are not permitted; fall back to an alarm that may still fire while idle.
            manager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                operation,
            )
        }
    }

    private fun firePendingIntent(context: Context, id: String, flags: Int): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra("alarm_id", id)
        }
        return PendingIntent.getBroadcast(
            context,
            stableRequestCode("fire:$id"),
            intent,
            flags or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Computes the next fire time strictly after referenceMoment, which is now or a later
     * notBefore. notBefore may be an ISO instant or a local date-time in the system zone, and
     * unparsable text is ignored. Out-of-range hour and minute values are clamped, so 25:70
     * becomes 23:59.
     */
    private fun nextTriggerMillis(alarm: JSONObject, nowMillis: Long = System.currentTimeMillis()): Long? {
        val zone = ZoneId.systemDefault()
        val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val notBefore = alarm.optString("notBefore")
            .takeIf { it.isNotBlank() && it != "null" }
            ?.let { text ->
                runCatching { Instant.parse(text).atZone(zone) }.getOrElse {
                    runCatching { LocalDateTime.parse(text).atZone(zone) }.getOrNull()
                }
            }
        val referenceMoment = if (notBefore?.isAfter(now) == true) notBefore else now
        val hour = alarm.optInt("hour", 7).coerceIn(0, 23)
        val minute = alarm.optInt("minute", 0).coerceIn(0, 59)

        when (alarm.optString("repeatMode", "once")) {
            "daily" -> {
                // Starts from today's slot and steps by days. Example: with now at 08:00 and hour
                // 7, today at 07:00 is not after now, so tomorrow at 07:00 is returned.
                var candidate = now.toLocalDate().atTime(hour, minute).atZone(zone)
                while (!candidate.isAfter(referenceMoment)) candidate = candidate.plusDays(1)
                return candidate.toInstant().toEpochMilli()
            }
            "weekly" -> {
                // Weekday numbers are matched against java.time's dayOfWeek value, where Monday is
                // 1 and Sunday is 7. Only today plus the next 14 days are scanned, so a notBefore
                // further out than that yields null.
                val days = alarm.optJSONArray("weekdays") ?: return null
                if (days.length() == 0) return null
                val activeDays = buildSet {
                    for (index in 0 until days.length()) add(days.optInt(index))
                }
                for (offset in 0..14) {
                    val date = now.toLocalDate().plusDays(offset.toLong())
                    if (date.dayOfWeek.value in activeDays) {
                        val candidate = date.atTime(hour, minute).atZone(zone)
                        if (candidate.isAfter(referenceMoment)) {
                            return candidate.toInstant().toEpochMilli()
                        }
                    }
                }
                return null
            }
            "monthly" -> {
                return nextPersianMonthly(
                    alarm, now.toLocalDate(), referenceMoment.toInstant().toEpochMilli(), hour, minute, zone,
                )
            }
        }

        // Only the first ten characters are parsed as yyyy-MM-dd. Text that fails to parse falls
        // back to today but, being non-null, does not roll to tomorrow.
        val dateText = alarm.optString("date").takeIf { it.isNotBlank() && it != "null" }
        val date = runCatching {
            if (dateText == null) now.toLocalDate() else LocalDate.parse(dateText.substring(0, 10))
        }.getOrDefault(now.toLocalDate())
        var candidate = date.atTime(hour, minute).atZone(zone)
        if (dateText == null && !candidate.isAfter(referenceMoment)) candidate = candidate.plusDays(1)
        return candidate.takeIf { it.isAfter(referenceMoment) }?.toInstant()?.toEpochMilli()
    }

    /**
     * Scans up to 371 days from start for a Persian calendar day in the selected set, and returns
     * the first slot after thresholdMillis.
     */
    private fun nextPersianMonthly(alarm: JSONObject, start: LocalDate, thresholdMillis: Long, hour: Int, minute: Int, zone: ZoneId): Long? {
        val days = alarm.optJSONArray("monthlyDays") ?: return null
        if (days.length() == 0) return null
        val selected = buildSet { for (i in 0 until days.length()) add(days.optInt(i).coerceIn(1, 31)) }
        for (offset in 0..370) {
            val date = start.plusDays(offset.toLong())
            val (year, month, day) = gregorianToPersian(date.year, date.monthValue, date.dayOfMonth)
            val max = persianMonthLength(year, month)
            // Days past the end of a short month fall on its last day.
            val effective = selected.map { minOf(it, max) }.toSet()
            if (day in effective) {
                val millis = date.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
                if (millis > thresholdMillis) return millis
            }
        }
        return null
    }

    // Converts a Gregorian date to a Persian (Solar Hijri) year, month and day.
    private fun gregorianToPersian(year: Int, month: Int, day: Int): Triple<Int, Int, Int> {
        val gdm = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        val gy2 = year - 1600
        val gm2 = month - 1
        val gd2 = day - 1
        var gDayNo = 365 * gy2 + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
        for (i in 0 until gm2) gDayNo += gdm[i]
        if (gm2 > 1 && ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)) gDayNo += 1
        gDayNo += gd2
        var jDayNo = gDayNo - 79
        val jNp = jDayNo / 12053
        jDayNo %= 12053
        var jy = 979 + 33 * jNp + 4 * (jDayNo / 1461)
        jDayNo %= 1461
        if (jDayNo >= 366) {
            jy += (jDayNo - 1) / 365
            jDayNo = (jDayNo - 1) % 365
        }
        val jm = if (jDayNo < 186) 1 + jDayNo / 31 else 7 + (jDayNo - 186) / 30
        val jd = 1 + if (jDayNo < 186) jDayNo % 31 else (jDayNo - 186) % 30
        return Triple(jy, jm, jd)
    }

    private fun persianMonthLength(year: Int, month: Int): Int {
        if (month <= 6) return 31
        if (month <= 11) return 30
        // The last month gets 30 days in leap years of the 33-year cycle.
        val leap = (year - 979) % 33
        return if (leap in setOf(0, 4, 8, 12, 16, 20, 24, 28)) 30 else 29
    }

    /**
     * The intent matches the fire intent in action and component, so only its distinct request
     * code keeps the snooze alarm from replacing the regular one.
     */
    private fun snoozePendingIntent(context: Context, id: String, flags: Int): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra("alarm_id", id)
            putExtra("is_snooze", true)
        }
        return PendingIntent.getBroadcast(
            context,
            stableRequestCode("snooze-fire:$id"),
            intent,
            flags or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun verificationPendingIntent(
        context: Context,
        id: String,
        flags: Int,
    ): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra("alarm_id", id)
            putExtra("is_verification", true)
        }
        return PendingIntent.getBroadcast(
            context,
            stableRequestCode("verify-fire:$id"),
            intent,
            flags or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Must build the same request code and intent as verificationPendingIntent, or the lookup will
     * not find the armed verification.
     */
    private fun verificationPendingIntentIfExists(
        context: Context,
        id: String,
    ): PendingIntent? {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra("alarm_id", id)
            putExtra("is_verification", true)
        }
        return PendingIntent.getBroadcast(
            context,
            stableRequestCode("verify-fire:$id"),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The request codes here must stay equal to those used by firePendingIntent and
     * snoozePendingIntent. Otherwise cancel silently finds nothing.
     */
    private fun pendingIntentIfExists(context: Context, id: String, snooze: Boolean): PendingIntent? {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra("alarm_id", id)
            if (snooze) putExtra("is_snooze", true)
        }
        return PendingIntent.getBroadcast(
            context,
            stableRequestCode(if (snooze) "snooze-fire:$id" else "fire:$id"),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Accepts an ISO instant or a local date-time read in the system zone. Blank text, the text
     * "null" (which optString yields for a JSON null) and unparsable text all give null.
     */
    private fun runtimeTriggerMillis(alarm: JSONObject, key: String): Long? {
        val text = alarm.optString(key)
            .takeIf { it.isNotBlank() && it != "null" }
            ?: return null
        return runCatching { Instant.parse(text).toEpochMilli() }
            .getOrElse {
                runCatching {
                    LocalDateTime.parse(text)
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli()
                }.getOrNull()
            }
    }

    // Non-negative request code derived from the string's hash.
    private fun stableRequestCode(value: String): Int {
        // Clearing the sign bit keeps the code non-negative. For example, a hash of -5 becomes
        // 2147483643.
        return value.hashCode() and Int.MAX_VALUE
    }
}
