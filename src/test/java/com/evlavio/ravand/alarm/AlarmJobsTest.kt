/*
 * Runs the alarm feature end to end. Each test starts from MainActivity's alarm channel, called
 * through AlarmTestKit the way Dart would, or from an AlarmManager alarm firing. It then checks
 * the shadow AlarmManager's schedule, the stored alarm JSON, the ringing notification and the ring
 * screen. One kit holds the launched activity and the app context, so every call in a test shares
 * one store and one schedule. Flags set with setProductAccess or activateOwner stay in force for
 * the rest of the test and change later outcomes, so the order of calls within a test matters.
 */
package com.evlavio.ravand.alarm

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.widget.EditText
import com.evlavio.ravand.MainActivity
import com.evlavio.ravand.alarm.AlarmTestKit.Companion.CHANNEL
import com.evlavio.ravand.alarm.AlarmTestKit.Companion.nextDaily
import io.flutter.plugin.common.BinaryMessenger.Reply.Kind
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

/** A1 to A8, each from where it starts: MainActivity's alarm channel, or AlarmManager firing. */
@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest {
    private val kit = AlarmTestKit()
    private val app get() = kit.app

    @Test
    fun a1SaveSchedulesTheAlarmClockAndAnswersItsTrigger() {
        // When only these fields are saved, the returned trigger is expected at the next 06:30
        // local time, which is today's if it is still ahead and otherwise tomorrow's.
        val trigger = kit.save("a", "repeatMode" to "daily", "label" to "Run")
        assertEquals(nextDaily(6, 30), trigger)
        val alarm = kit.scheduled("a").single()
        assertEquals(trigger, alarm.triggerAtTime)
        // The alarm is registered as an alarm clock, so its AlarmClockInfo carries the same
        // trigger as the scheduled time.
        assertEquals(trigger, alarm.alarmClockInfo?.triggerTime)
        // The scheduled PendingIntent's intent names AlarmReceiver as its component, so a firing
        // is delivered there.
        assertEquals(AlarmReceiver::class.java.name, kit.extras(alarm).component?.className)
        assertEquals("Run", kit.stored("a")!!.optString("label"))
    }

    @Test
    fun a2ListEnableDisableDeleteAndLinkedAlarmsBehindAccess() {
        kit.save("p", "repeatMode" to "daily")
        assertEquals(listOf("p"), kit.list().map { it["id"] })
        // setEnabled(false) answers null and removes the schedule; setEnabled(true) answers the
        // new trigger and schedules it again.
        assertNull(kit.call("setEnabled", mapOf("id" to "p", "enabled" to false)))
        assertEquals(false, kit.list().single()["enabled"])
        assertTrue(kit.scheduled("p").isEmpty())
        assertEquals(nextDaily(6, 30), kit.call("setEnabled", mapOf("id" to "p", "enabled" to true)))
        assertEquals(1, kit.scheduled("p").size)
        kit.call("delete", mapOf("id" to "p"))
        assertTrue(kit.list().isEmpty())
        assertTrue(kit.scheduled("p").isEmpty())

        kit.call("activateOwner", mapOf("userId" to "u1"))
        val task = arrayOf("sourceType" to "task", "sourceId" to "t1", "ownerUserId" to "u1", "repeatMode" to "daily")
        val query = mapOf("sourceType" to "task", "sourceId" to "t1")
        // A linked alarm has a sourceType and sourceId. While linked access is off, saving one
        // returns null instead of a trigger, and all three linked queries fail with the same error
        // code.
        assertNull("not scheduled without linked access", kit.save("l", *task))
        for (method in listOf("findLinked", "listLinked", "deleteLinked")) {
            assertEquals(method, "linked_alarms_not_allowed", kit.errorOf(method, query))
        }
        kit.call("setProductAccess", mapOf("linkedAlarmsAllowed" to true, "advancedWakeAllowed" to false))
        assertNotNull(kit.save("l", *task))
        assertEquals("l", (kit.call("findLinked", query) as Map<*, *>)["id"])
        assertEquals(listOf("l"), (kit.call("listLinked", query) as List<*>).map { (it as Map<*, *>)["id"] })
        // deleteLinked answers the ids it removed, and it also cancels their schedule.
        assertEquals(listOf("l"), kit.call("deleteLinked", query))
        assertTrue(kit.scheduled("l").isEmpty())
        assertNull(kit.call("findLinked", query))
    }

    @Test
    fun a3OwnerSwitchHidesAndCancelsOthersAndReschedulesOwn() {
        kit.call("activateOwner", mapOf("userId" to "ann"))
        kit.save("mine", "ownerUserId" to "ann", "repeatMode" to "daily")
        kit.save("shared", "repeatMode" to "daily")

        // When bob becomes owner, ann's alarm is dropped from the list and its schedule is
        // cancelled. The alarm saved without an ownerUserId stays listed and scheduled for any
        // owner.
        kit.call("activateOwner", mapOf("userId" to "bob"))
        assertEquals(listOf("shared"), kit.list().map { it["id"] })
        assertTrue(kit.scheduled("mine").isEmpty())
        assertEquals(1, kit.scheduled("shared").size)

        // Switching back to ann lists her alarm again and schedules it anew at its next 06:30.
        kit.call("activateOwner", mapOf("userId" to "ann"))
        assertEquals(listOf("mine", "shared"), kit.list().map { it["id"] })
        assertEquals(nextDaily(6, 30), kit.scheduled("mine").single().triggerAtTime)
    }

    @Test
    fun a4AccessPrivacyAndTheExactAlarmSettingsScreen() {
        // The default linked privacy is discreet until it is set, and a set value reads back
        // unchanged.
        assertEquals("discreet", kit.call("defaultLinkedPrivacy"))
        kit.call("setDefaultLinkedPrivacy", mapOf("value" to "private"))
        assertEquals("private", kit.call("defaultLinkedPrivacy"))
        kit.call("setProductAccess", mapOf("linkedAlarmsAllowed" to false, "advancedWakeAllowed" to true))
        assertFalse(AlarmStorage.linkedAlarmsAllowed(app))
        assertTrue(AlarmStorage.advancedWakeAllowed(app))

        // In this environment exact alarms start out not permitted, which gives the settings
        // request below its starting state.
        assertEquals(false, kit.call("canScheduleExact"))
        // The messenger is called directly instead of through the kit, which waits for an answer.
        // This reply has to stay PENDING until the settings screen returns.
        val reply = kit.dart.messenger.callFromDart(CHANNEL, "openExactSettings", null)
        kit.idle()
        val activity = shadowOf(kit.dart.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.intent.action)
        assertEquals("package:${app.packageName}", started.intent.dataString)
        assertEquals("a NEW_TASK start would answer at once", 0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(Kind.PENDING, reply.kind)

        // The result code is CANCELED, yet the reply is true. The answer is read from whether
        // exact alarms are allowed once the screen returns, not from the result code.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        activity.receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Kind.SUCCESS, reply.kind)
        assertEquals(true, reply.value)
    }

    @Test
    fun a5AFiredAlarmRingsWithNotificationSoundVibrationAndScreen() {
        val players = mutableListOf<MediaPlayer>()
        // The create listener collects every MediaPlayer the ringing code builds, so the test can
        // inspect the one that plays the sound.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Registers the default alarm URI with a 60,000 ms duration, so the shadow player can load
        // and play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(60_000, 0))
        kit.save("wake", "repeatMode" to "daily", "label" to "Up", "vibrationPattern" to "strong")
        val (service, notification) = kit.ring(kit.fire("wake"))
        kit.idle()
        assertTrue("the default alarm sound loops", players.single().isPlaying && players.single().isLooping)
        // The sound starts at volume 0.12 on the left channel, well below full volume.
        assertEquals("gradual volume starts low", 0.12f, shadowOf(players.single()).leftVolume, 0.001f)
        assertEquals("Up", notification.extras.getString("android.title"))
        assertEquals("ravand_alarm_ringing_v1", notification.channelId)
        assertNotNull(notification.fullScreenIntent)
        // The ringing notification carries two actions, taken here by their titles. The tests
        // below press them by title to snooze or to dismiss.
        assertEquals(listOf("چرت", "خاموش"), notification.actions.map { it.title })
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertArrayEquals("strong needs advanced wake", longArrayOf(0, 500, 300, 500, 700), vibrator.pattern)
        // Ringing a daily alarm schedules its next 06:30 at once, before the alarm is dismissed.
        assertEquals("repeating alarm scheduled again", nextDaily(6, 30), kit.scheduled("wake").single().triggerAtTime)

        val screen = kit.screen("wake").get()
        assertEquals(listOf("چرت 5 دقیقه", "خاموش کردن"), kit.buttons(screen.window.decorView).map { it.text.toString() })
        // Destroying the ringing service cancels the vibration and releases the wake lock.
        service.onDestroy()
        assertTrue(vibrator.isCancelled)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun a6SnoozeDismissHoldQueueAndWakeVerification() {
        // Turns on advanced wake, so that hardWake and wakeVerification take effect for the two
        // alarms below.
        kit.call("setProductAccess", mapOf("linkedAlarmsAllowed" to false, "advancedWakeAllowed" to true))
        kit.save("first", "repeatMode" to "once", "snoozeMinutes" to 7, "wakeVerification" to true, "wakeVerificationMinutes" to 3)
        kit.save("second", "repeatMode" to "once", "hardWake" to true)
        val (_, notification) = kit.ring(kit.fire("first"))
        // The second alarm fires while the first is ringing, so it is queued rather than rung.
        kit.assertNoRing(kit.fire("second"))

        val before = System.currentTimeMillis()
        kit.press(notification, "چرت")
        val snooze = kit.scheduled("first").single()
        assertTrue(kit.extras(snooze).getBooleanExtra("is_snooze", false))
        // The snooze lands 7 minutes after the press, with 5,000 ms allowed for the time the test
        // itself takes.
        assertTrue(snooze.triggerAtTime - before in 7 * 60_000L..7 * 60_000L + 5_000)
        assertEquals(listOf("first"), kit.stopped())
        // Once the first alarm stops, the queued second one is started next.
        val next = kit.nextStart()!!
        assertEquals("queued alarm rings next", "second", next.getStringExtra("alarm_id"))

        val hard = kit.screen("second")
        // A hard-wake screen shows a single hold button in place of the usual pair.
        val hold = kit.buttons(hard.get().window.decorView).single()
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the button stays held while the looper
        // clock moves on.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500))
        kit.idle()
        assertEquals(emptyList<String>(), kit.stopped())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        kit.idle()
        // Nothing has stopped after 3,500 ms of holding, but the alarm has stopped after a further
        // 300 ms, 3,800 ms in all. The hold limit therefore lies between those two times.
        assertEquals("held four seconds dismisses", listOf("second"), kit.stopped())
        // A dismissed once alarm is stored as disabled.
        assertFalse(kit.stored("second")!!.optBoolean("enabled"))

        val (_, again) = kit.ring(kit.fire("first", "is_snooze"))
        // Ringing from the snooze trigger raises the stored snooze count to 1.
        assertEquals(1, AlarmStorage.snoozeCount(app, "first"))
        val dismissedAt = System.currentTimeMillis()
        kit.press(again, "خاموش")
        val verify = kit.scheduled("first").single()
        assertTrue(kit.extras(verify).getBooleanExtra("is_verification", false))
        // With wake verification on, dismissing schedules a verification alarm 3 minutes later,
        // the saved wakeVerificationMinutes, with 5,000 ms of slack.
        assertTrue(verify.triggerAtTime - dismissedAt in 3 * 60_000L..3 * 60_000L + 5_000)
        val (_, check) = kit.ring(kit.fire("first", "is_verification"))
        assertEquals("هنوز بیداری؟", check.extras.getString("android.title"))
        kit.press(check, "بیدارم")
        // Answering the verification ring leaves nothing scheduled for this once alarm and clears
        // its stored wakeVerificationAt.
        assertTrue(kit.scheduled("first").isEmpty())
        assertFalse(kit.stored("first")!!.has("wakeVerificationAt"))
    }

    @Test
    fun a7MissionsNeedAdvancedWakeAccess() {
        val typing = listOf(mapOf("type" to "typing", "phrase" to "من بیدارم"))
        // Without advanced wake, a saved mission is ignored on the screen, which shows the two
        // ordinary buttons.
        kit.save("m", "missions" to typing, "repeatMode" to "daily")
        assertEquals(listOf("چرت 5 دقیقه", "خاموش کردن"), kit.buttons(kit.screen("m").get().window.decorView).map { it.text.toString() })

        kit.call("setProductAccess", mapOf("linkedAlarmsAllowed" to false, "advancedWakeAllowed" to true))
        // The mission is stored unchanged whatever the access, so granting access later makes it
        // active without saving again.
        assertEquals(typing, kit.list().single()["missions"])
        val screen = kit.screen("m").get()
        val root = screen.window.decorView
        // The mission is started first, then the answer is typed into the only EditText on the
        // screen and checked.
        kit.click(root, "شروع ماموریت")
        kit.views(root).filterIsInstance<EditText>().single().setText("من بيدارم!")
        kit.click(root, "بررسی")
        assertEquals("Arabic yeh and punctuation fold away", listOf("m"), kit.stopped())
        // A passed mission stops the alarm and finishes the ring screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun a8TestRingCleanUpAndOpenLinkedSource() {
        val first = kit.call("testRing", mapOf("alarm" to mapOf("id" to "real", "label" to "Try"))) as String
        kit.idle()
        val second = kit.call("testRing", mapOf("alarm" to mapOf("id" to "real", "label" to "Try"))) as String
        kit.idle()
        // Test rings are never listed, and only the newest test id is kept. The second testRing
        // replaces the first in testAlarmIds.
        assertEquals(listOf(second), AlarmStorage.testAlarmIds(app))
        assertTrue(kit.list().isEmpty())
        // The first test ring is still the first service start waiting to run.
        assertEquals(first, kit.nextStart()!!.getStringExtra("alarm_id"))
        val (_, notification) = kit.ring(kit.nextStart())
        assertEquals("ravand_alarm_test_v2", notification.channelId)
        // A test ring uses its own notification channel and carries no actions.
        assertNull(notification.actions)
        kit.click(kit.screen(second).get().window.decorView, "خاموش کردن")
        // Dismissing the test ring from its screen clears the stored test id.
        assertTrue(AlarmStorage.testAlarmIds(app).isEmpty())

        kit.call("activateOwner", mapOf("userId" to "u1"))
        kit.call("setProductAccess", mapOf("linkedAlarmsAllowed" to true, "advancedWakeAllowed" to false))
        kit.save("med", "sourceType" to "medication", "sourceId" to "d7", "ownerUserId" to "u1")
        // A linked medication alarm's screen offers a button to open its source. Clicking it
        // starts MainActivity.
        kit.click(kit.screen("med").get().window.decorView, "باز کردن دارو")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(
            mapOf("sourceType" to "medication", "sourceId" to "d7", "ownerUserId" to "u1"),
            kit.call("consumePendingSourceOpen"),
        )
        // The pending source open is handed out once; the second consume returns null.
        assertNull(kit.call("consumePendingSourceOpen"))
    }
}
