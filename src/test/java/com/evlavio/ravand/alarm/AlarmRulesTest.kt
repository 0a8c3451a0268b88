/*
 * Pins down the rules beneath the alarm jobs: how the next trigger is worked out for once, weekly,
 * monthly and notBefore alarms, how owner and linked access decide what is listed, scheduled and
 * rung, and how snooze limits, hard wake, the ring queue and wake verification behave. It drives
 * MainActivity's alarm channel and AlarmActionReceiver broadcasts through AlarmTestKit. Triggers
 * are compared with values computed from today's date, and ICU's Persian calendar serves as an
 * independent check for the monthly rule.
 */
package com.evlavio.ravand.alarm

import android.content.Intent
import android.icu.util.Calendar
import android.icu.util.ULocale
import com.evlavio.ravand.alarm.AlarmTestKit.Companion.millis
import com.evlavio.ravand.alarm.AlarmTestKit.Companion.nextDaily
import com.evlavio.ravand.alarm.AlarmTestKit.Companion.zone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The rules the alarm jobs rest on: next triggers, owners, snoozes, the ring queue and the access gates. */
@RunWith(RobolectricTestRunner::class)
class AlarmRulesTest {
    private val kit = AlarmTestKit()
    /**
     * Read on each use, so a test that crosses midnight still compares against the current date.
     */
    private val today get() = LocalDate.now()

    @Test
    fun oneShotsPinTheirDayAndAPassedDatedOneIsDisabled() {
        val trigger = kit.save("o", "repeatMode" to "once", "soundUri" to null, "missions" to listOf(mapOf("type" to "math")))
        assertEquals(nextDaily(6, 30), trigger)
        val stored = kit.list().single()
        // A once alarm saved without a date is stored with the local date of its computed trigger,
        // which pins it to that day.
        assertEquals(java.time.Instant.ofEpochMilli(trigger!!).atZone(zone).toLocalDate().toString(), stored["date"])
        // A null soundUri survives the JSON round trip as a present key with a null value, not a
        // missing one.
        assertTrue("JSON null comes back as null", stored.containsKey("soundUri") && stored["soundUri"] == null)
        assertEquals(listOf(mapOf("type" to "math")), stored["missions"])

        // A once alarm dated yesterday returns null. It is stored disabled, stamped with
        // oneShotCompletedAt, and not scheduled.
        assertNull(kit.save("past", "repeatMode" to "once", "date" to today.minusDays(1).toString()))
        assertEquals(false, kit.stored("past")!!.optBoolean("enabled", true))
        assertTrue(kit.stored("past")!!.has("oneShotCompletedAt"))
        assertTrue(kit.scheduled("past").isEmpty())
    }

    @Test
    fun weeklyTakesTheNextListedWeekdayAndNoWeekdaysCancels() {
        val day = today.plusDays(3)
        // dayOfWeek.value uses ISO numbering, 1 for Monday through 7 for Sunday. Selecting only
        // the weekday three days ahead gives 06:30 on that day.
        assertEquals(millis(day, 6, 30), kit.save("w", "repeatMode" to "weekly", "weekdays" to listOf(day.dayOfWeek.value)))
        assertNull(kit.save("w", "repeatMode" to "weekly", "weekdays" to emptyList<Int>()))
        assertTrue(kit.scheduled("w").isEmpty())
        // An empty weekday list cancels the schedule but keeps the alarm enabled, unlike a passed
        // once alarm.
        assertEquals(true, kit.stored("w")!!.optBoolean("enabled", true))
    }

    @Test
    fun monthlyFollowsTheSolarHijriCalendarAndClampsShortMonths() {
        // Day 1 is covered, day 31 falls back to the last day in shorter months, and {30, 15}
        // takes whichever of the two comes first.
        for (days in listOf(listOf(1), listOf(31), listOf(30, 15))) {
            assertEquals("$days", persianNext(days.toSet()), kit.save("m$days", "repeatMode" to "monthly", "monthlyDays" to days))
        }
    }

    @Test
    fun notBeforeDelaysTheFirstTriggerInBothForms() {
        val local = today.plusDays(5).atTime(12, 0)
        // With notBefore at noon on day +5, that day's 06:30 is too early, so the first trigger is
        // 06:30 on day +6. An instant string behaves the same way, and an unreadable value such as
        // soon is ignored.
        assertEquals(millis(today.plusDays(6), 6, 30), kit.save("l", "repeatMode" to "daily", "notBefore" to local.toString()))
        val instant = today.plusDays(9).atTime(12, 0).atZone(zone).toInstant()
        assertEquals(millis(today.plusDays(10), 6, 30), kit.save("i", "repeatMode" to "daily", "notBefore" to instant.toString()))
        assertEquals(nextDaily(6, 30), kit.save("u", "repeatMode" to "daily", "notBefore" to "soon"))
    }

    @Test
    fun ownersAndLinkedAccessDecideWhatIsListedScheduledAndRung() {
        kit.call("activateOwner", mapOf("userId" to "ann"))
        kit.call("setProductAccess", mapOf("linkedAlarmsAllowed" to true, "advancedWakeAllowed" to false))
        // Even with linked access on, a linked alarm without an ownerUserId is not scheduled.
        assertNull("a linked alarm needs an owner", kit.save("orphan", "sourceType" to "habit", "sourceId" to "h"))
        kit.save("habit", "sourceType" to "habit", "sourceId" to "h", "ownerUserId" to "ann", "repeatMode" to "daily")
        assertEquals(listOf("habit"), kit.list().map { it["id"] })

        kit.call("setProductAccess", mapOf("linkedAlarmsAllowed" to false, "advancedWakeAllowed" to false))
        kit.assertNoRing(kit.fire("habit"))
        kit.call("rescheduleAll")
        // With access revoked, firing the linked alarm does not ring, and rescheduleAll cancels
        // its schedule.
        assertTrue("revoked access cancels linked alarms", kit.scheduled("habit").isEmpty())

        AlarmStorage.setPendingSourceOpen(kit.app, kit.stored("habit")!!)
        kit.call("activateOwner", mapOf("userId" to "bob"))
        // A pending source open is withheld from another owner but kept, so it is still there when
        // its own owner returns.
        assertNull(kit.call("consumePendingSourceOpen"))
        kit.call("activateOwner", mapOf("userId" to "ann"))
        assertEquals("h", (kit.call("consumePendingSourceOpen") as Map<*, *>)["sourceId"])
    }

    @Test
    fun snoozeLimitsAndHardWake() {
        kit.save("one", "repeatMode" to "daily", "maxSnoozes" to 1)
        kit.ring(kit.fire("one"))
        snooze("one")
        assertEquals(listOf("one"), kit.stopped())
        val (_, again) = kit.ring(kit.fire("one", "is_snooze"))
        // With maxSnoozes 1, after one snooze the next ring offers only the dismiss action.
        assertEquals("the one allowed snooze is used", listOf("خاموش"), again.actions.map { it.title })
        snooze("one")
        assertEquals("past the limit, snooze dismisses", listOf("one"), kit.stopped())
        // Past the limit, snoozing dismisses the alarm. No snooze trigger is left and the snooze
        // count is reset to 0.
        assertTrue(kit.scheduled("one").none { kit.extras(it).hasExtra("is_snooze") })
        assertEquals(0, AlarmStorage.snoozeCount(kit.app, "one"))

        kit.save("none", "repeatMode" to "daily", "maxSnoozes" to 0)
        assertEquals(listOf("خاموش"), kit.ring(kit.fire("none")).second.actions.map { it.title })
        snooze("none")
        assertEquals(listOf("none"), kit.stopped())

        kit.save("hard", "repeatMode" to "daily", "hardWake" to true)
        // Without advanced wake, hardWake is ignored: both actions appear and a snooze stops the
        // ring.
        assertEquals("hard wake needs advanced wake", 2, kit.ring(kit.fire("hard")).second.actions.size)
        snooze("hard")
        assertEquals(listOf("hard"), kit.stopped())
        kit.call("setProductAccess", mapOf("linkedAlarmsAllowed" to false, "advancedWakeAllowed" to true))
        assertNull(kit.ring(kit.fire("hard", "is_snooze")).second.actions)
        snooze("hard")
        // With advanced wake, a hard-wake ring has no notification actions, and the snooze
        // broadcast leaves it ringing.
        assertEquals("hard wake keeps ringing", emptyList<String>(), kit.stopped())
    }

    @Test
    fun theRingQueueRunsInOrderAndSkipsDeletedAlarms() {
        for (id in listOf("a", "b", "c")) kit.save(id, "repeatMode" to "daily")
        assertEquals("a", kit.fire("a")!!.getStringExtra("alarm_id"))
        kit.assertNoRing(kit.fire("b"))
        kit.assertNoRing(kit.fire("c"))
        kit.call("delete", mapOf("id" to "b"))
        dismiss("a")
        assertEquals("c", kit.nextStart()!!.getStringExtra("alarm_id"))
        dismiss("c")
        kit.assertNoRing(kit.nextStart())
        // Alarm a rings while b and c queue. Deleting b makes the queue skip it, so c follows a.
        // Once the queue is empty, a new firing rings at once.
        assertEquals("a", kit.fire("a")!!.getStringExtra("alarm_id"))
    }

    @Test
    fun rescheduleAllRestoresASnoozeAndWakeVerificationNeedsAccess() {
        kit.save("s", "repeatMode" to "once", "wakeVerification" to true)
        kit.ring(kit.fire("s"))
        snooze("s")
        val snoozedAt = kit.scheduled("s").single().triggerAtTime
        kit.call("rescheduleAll")
        val restored = kit.scheduled("s").single()
        // rescheduleAll restores a pending snooze at its original time and keeps its is_snooze
        // flag, instead of scheduling the regular time.
        assertEquals(snoozedAt, restored.triggerAtTime)
        assertTrue(kit.extras(restored).getBooleanExtra("is_snooze", false))

        kit.ring(kit.fire("s", "is_snooze"))
        dismiss("s")
        // wakeVerification is saved, but without advanced wake dismissing schedules no check, and
        // the once alarm is disabled.
        assertTrue("no wake verification without advanced wake", kit.scheduled("s").isEmpty())
        assertFalse(kit.stored("s")!!.optBoolean("enabled", true))
    }

    @Test
    fun aStoredWakeVerificationWithoutAdvancedWakeKeepsTheRegularSchedule() {
        kit.call("setProductAccess", mapOf("advancedWakeAllowed" to true))
        kit.save("v", "repeatMode" to "daily", "wakeVerification" to true)
        kit.ring(kit.fire("v"))
        dismiss("v")
        assertTrue(kit.scheduled("v").any { kit.extras(it).getBooleanExtra("is_verification", false) })
        kit.call("setProductAccess", mapOf("advancedWakeAllowed" to false))
        kit.call("rescheduleAll")
        // A verification scheduled while access was on is dropped by rescheduleAll once access is
        // revoked, leaving only the next 06:30.
        assertEquals(nextDaily(6, 30), kit.scheduled("v").single().triggerAtTime)
    }

    @Test
    fun aScreenReusedForAnotherAlarmClosesOnlyWithThatAlarm() {
        for (id in listOf("a", "b")) kit.save(id, "repeatMode" to "daily")
        val screen = kit.screen("a")
        // newIntent moves the already open screen from alarm a to alarm b. Dismissing a then
        // leaves it open; only dismissing b finishes it.
        screen.newIntent(AlarmRingActivity.intent(kit.app, "b"))
        dismiss("a")
        assertFalse(screen.get().isFinishing)
        dismiss("b")
        assertTrue(screen.get().isFinishing)
    }

    private fun snooze(id: String) = action(AlarmActionReceiver.ACTION_SNOOZE, id)

    private fun dismiss(id: String) = action(AlarmActionReceiver.ACTION_DISMISS, id)

    /** The broadcast the ring screen's buttons and volume keys send. */
    private fun action(action: String, id: String) {
        // The explicit component delivers the broadcast straight to AlarmActionReceiver, and
        // idling runs it before the test reads the results.
        kit.app.sendBroadcast(Intent(kit.app, AlarmActionReceiver::class.java).setAction(action).putExtra("alarm_id", id))
        kit.idle()
    }

    /** The first day from today whose Solar Hijri day is selected, clamped to its month's length (ICU as the oracle). */
    private fun persianNext(selected: Set<Int>): Long {
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance(ULocale("en@calendar=persian"))
        var date = today
        while (true) {
            // The Persian date is read at noon of the local date, so that it is the date of that
            // local day.
            calendar.timeInMillis = millis(date, 12, 0)
            val length = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            val trigger = millis(date, 6, 30)
            // A selected day is capped at the month's length: {31} in a 30-day month matches day
            // 30. A 06:30 already past today is skipped, so the search moves to later days.
            if (calendar.get(Calendar.DAY_OF_MONTH) in selected.map { minOf(it, length) } && trigger > now) return trigger
            date = date.plusDays(1)
        }
    }
}
