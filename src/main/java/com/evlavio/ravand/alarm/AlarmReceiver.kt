/*
 * Runs when a scheduled alarm, snooze or wake-verification broadcast fires. It loads the runtime
 * record and drops the broadcast if the owner check fails or a regular ring targets a disabled
 * alarm. It then registers the ring with AlarmStorage, starts the ringing service when
 * beginRinging allows it, and clears the pending snooze or verification marker. A regular ring of
 * a repeating alarm reschedules its next occurrence.
 */
package com.evlavio.ravand.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("alarm_id") ?: return
        val alarm = AlarmStorage.runtimeAlarm(context, id) ?: return
        val isSnooze = intent.getBooleanExtra("is_snooze", false)
        val isVerification = intent.getBooleanExtra("is_verification", false)
        // The owner check applies to every ring, but the enabled flag is checked only for regular
        // rings, so a pending snooze or verification still fires after the alarm is disabled.
        if (
            !AlarmStorage.isVisibleForActiveOwner(context, alarm) ||
            (!isSnooze && !isVerification && !alarm.optBoolean("enabled", true))
        ) {
            return
        }

        // The ring is recorded even when it is not shown now. The one-shot and rescheduling steps
        // below run either way.
        val shouldDisplay = AlarmStorage.beginRinging(context, id, isVerification)
        if (
            !isSnooze &&
            !isVerification &&
            alarm.optString("repeatMode") == "once" &&
            !alarm.optBoolean("testOnly", false)
        ) {
            AlarmScheduler.markOneShotDismissed(context, alarm)
        }

        if (shouldDisplay) {
            ContextCompat.startForegroundService(
                context,
                AlarmRingingService.intent(context, id, isVerification),
            )
        }

        if (isSnooze) AlarmStorage.clearSnoozedUntil(context, id)
        if (isVerification) AlarmStorage.clearWakeVerificationAt(context, id)

        // Snooze and verification rings never reschedule, because only the regular occurrence
        // advances the repeat cycle.
        if (!isSnooze && !isVerification && alarm.optString("repeatMode") != "once") {
            // Repeating alarms schedule their next occurrence.
            AlarmScheduler.schedule(context, alarm)
        }
    }
}
