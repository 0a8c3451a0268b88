/*
 * Handles the dismiss and snooze actions for a ringing alarm. Broadcasts without an "alarm_id"
 * extra are ignored, and unknown actions do nothing. Both paths read the runtime record from
 * AlarmStorage, update snooze or verification state, and schedule any follow-up ring through
 * AlarmScheduler. Each path ends in finishCurrentAndStartNext, which stops the ringing service and
 * activity and then starts the next queued ring, if there is one. Snooze falls back to dismiss
 * once the snooze limit is reached.
 */
package com.evlavio.ravand.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class AlarmActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_DISMISS = "com.evlavio.ravand.alarm.DISMISS"
        const val ACTION_SNOOZE = "com.evlavio.ravand.alarm.SNOOZE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("alarm_id") ?: return
        val verification = intent.getBooleanExtra("is_verification", false)

        when (intent.action) {
            ACTION_DISMISS -> dismiss(context, id, verification)
            ACTION_SNOOZE -> snooze(context, id, verification)
        }
    }

    private fun dismiss(context: Context, id: String, verification: Boolean) {
        val alarm = AlarmStorage.runtimeAlarm(context, id)
        // Only a real ring of a non-test alarm in "once" mode is marked dismissed. A missing
        // record fails the repeatMode check.
        if (
            !verification &&
            alarm?.optBoolean("testOnly", false) != true &&
            alarm?.optString("repeatMode") == "once"
        ) {
            AlarmScheduler.markOneShotDismissed(context, alarm)
        }
        AlarmStorage.resetSnooze(context, id)
        if (verification) {
            AlarmStorage.clearWakeVerificationAt(context, id)
        }
        // A normal dismiss with wakeVerification on schedules a follow-up check instead of the
        // test cleanup, so a test alarm with verification enabled is kept, not deleted.
        if (!verification && alarm?.optBoolean("wakeVerification", false) == true) {
            // The delay is clamped to 1–30 minutes. A missing value gives 5, which means now +
            // 300000 ms, and a stored 45 becomes 30.
            val minutes = alarm.optInt("wakeVerificationMinutes", 5).coerceIn(1, 30)
            AlarmScheduler.scheduleWakeVerification(
                context,
                alarm,
                System.currentTimeMillis() + minutes * 60_000L,
            )
        } else if (alarm?.optBoolean("testOnly", false) == true) {
            // Test alarms are cancelled and their runtime record deleted.
            AlarmScheduler.cancel(context, id)
            AlarmStorage.delete(context, id)
        }
        finishCurrentAndStartNext(context, id)
    }

    private fun snooze(context: Context, id: String, verification: Boolean) {
        // With no stored record, ringing still stops and the queue still advances.
        val alarm = AlarmStorage.runtimeAlarm(context, id) ?: run {
            finishCurrentAndStartNext(context, id)
            return
        }
        // Snoozing a verification ring only pushes the check back and does not use up a snooze.
        if (verification) {
            val minutes = alarm.optInt("wakeVerificationMinutes", 5).coerceIn(1, 30)
            AlarmScheduler.scheduleWakeVerification(
                context,
                alarm,
                System.currentTimeMillis() + minutes * 60_000L,
            )
            finishCurrentAndStartNext(context, id)
            return
        }

        // Hard-wake alarms ignore snooze completely: nothing is stopped, so ringing continues.
        if (alarm.optBoolean("hardWake", false)) {
            return
        }

        // With the default of 2, the third snooze turns into a dismiss. A negative limit clamps to
        // 0, so every snooze dismisses.
        val maxSnoozes = alarm.optInt("maxSnoozes", 2).coerceAtLeast(0)
        if (AlarmStorage.snoozeCount(context, id) >= maxSnoozes) {
            dismiss(context, id, false)
            return
        }
        AlarmStorage.incrementSnooze(context, id)
        val minutes = alarm.optInt("snoozeMinutes", 5).coerceIn(1, 30)
        AlarmScheduler.scheduleSnooze(
            context,
            alarm,
            System.currentTimeMillis() + minutes * 60_000L,
        )
        finishCurrentAndStartNext(context, id)
    }

    private fun finishCurrentAndStartNext(context: Context, id: String) {
        context.stopService(AlarmRingingService.intent(context, id))
        AlarmRingActivity.finishActive(id)
        // finishRinging returns the next waiting ring, or null when there is nothing left to
        // start.
        val next = AlarmStorage.finishRinging(context, id) ?: return
        ContextCompat.startForegroundService(
            context,
            AlarmRingingService.intent(context, next.id, next.verification),
        )
    }
}
