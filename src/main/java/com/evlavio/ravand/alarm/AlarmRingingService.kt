/*
 * Rings one alarm as a foreground service: a start command carrying an alarm id and a verification
 * flag loads that alarm, posts an ongoing alarm notification with snooze and dismiss actions, then
 * plays looping sound and vibration until the service is destroyed. onStartCommand drives the
 * whole path, in this order: reset earlier playback, take a wake lock, build the notification on
 * one of three channels, call startForeground, then start sound and vibration. The player,
 * vibrator and handler fields hold the state of the current ring, so a new start command replaces
 * the previous ring instead of layering on top of it.
 */
package com.evlavio.ravand.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import com.evlavio.ravand.R

class AlarmRingingService : Service() {
    /**
     * The current ring's player; the prepare, error and ramp callbacks compare against it by
     * identity to ignore players that have since been replaced or released.
     */
    private var player: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var vibrator: Vibrator? = null
    private var alarmId: String? = null
    /**
     * Holds the pending volume-ramp steps, which resetPlayback cancels all at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing id, an unknown alarm or one hidden from the active owner returns before
        // resetPlayback, so a ring already in progress keeps playing.
        val id = intent?.getStringExtra(EXTRA_ALARM_ID) ?: return START_NOT_STICKY
        val verification = intent.getBooleanExtra(EXTRA_VERIFICATION, false)
        val alarm = AlarmStorage.runtimeAlarm(this, id) ?: return START_NOT_STICKY
        if (!AlarmStorage.isVisibleForActiveOwner(this, alarm)) return START_NOT_STICKY
        alarmId = id
        // Clears the previous sound, ramp steps and vibration before new ones start.
        resetPlayback()
        acquireWakeLock()

        val title = if (verification) "هنوز بیداری؟" else AlarmPresentation.title(alarm)
        val message = if (verification) "پنج دقیقه گذشت؛ فقط تأیید کن که بیداری \uD83C\uDF24\uFE0F" else AlarmPresentation.message(alarm)
        val screen = AlarmRingActivity.intent(this, id, verification)
        // Each request code is derived from action, id and flag, so every alarm and mode gets its
        // own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        val contentIntent = PendingIntent.getActivity(
            this,
            stableRequestCode("ring:$id:$verification"),
            screen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val snoozeIntent = PendingIntent.getBroadcast(
            this,
            stableRequestCode("snooze:$id:$verification"),
            Intent(this, AlarmActionReceiver::class.java).apply {
                action = AlarmActionReceiver.ACTION_SNOOZE
                putExtra(EXTRA_ALARM_ID, id)
                putExtra(EXTRA_VERIFICATION, verification)
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val dismissIntent = PendingIntent.getBroadcast(
            this,
            stableRequestCode("dismiss:$id:$verification"),
            Intent(this, AlarmActionReceiver::class.java).apply {
                action = AlarmActionReceiver.ACTION_DISMISS
                putExtra(EXTRA_ALARM_ID, id)
                putExtra(EXTRA_VERIFICATION, verification)
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val testOnly = alarm.optBoolean("testOnly", false)
        val source = alarm.optString("sourceType", "personal")
        val privacy = alarm.optString("privacyMode", "full")
        // Shared alarms with a restricted privacy mode are hidden on the lock screen
        val publicSafe = source == "personal" || privacy == "full"
        // testOnly wins over privacy, so a test alarm always uses the low-importance test channel.
        val channel = when {
            testOnly -> CHANNEL_ID_TEST
            publicSafe -> CHANNEL_ID_PUBLIC
            else -> CHANNEL_ID_PRIVATE
        }

        val builder = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_ravand_notification_v2)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(
                when {
                    testOnly -> NotificationCompat.PRIORITY_LOW
                    else -> NotificationCompat.PRIORITY_MAX
                }
            )
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(if (publicSafe) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(contentIntent)
        // Only real alarms may launch the ring screen full-screen; test runs just show a quiet
        // notification.
        if (!testOnly) {
            builder.setFullScreenIntent(contentIntent, true)
        }

        // Test alarms get no action buttons at all; the content intent is their only way to open
        // the ring screen.
        if (!testOnly) {
            if (verification) {
                builder.addAction(0, "۵ دقیقه دیگه", snoozeIntent)
                    .addAction(0, "بیدارم", dismissIntent)
            } else {
                val hardWake = alarm.optBoolean("hardWake", false)
                val hasMissions = (alarm.optJSONArray("missions")?.length() ?: 0) > 0
                // Defaults to 2 and a negative value becomes 0. With maxSnoozes 2 and snoozesUsed
                // 2, the snooze button is left out.
                val maxSnoozes = alarm.optInt("maxSnoozes", 2).coerceAtLeast(0)
                val snoozesUsed = AlarmStorage.snoozeCount(this, id)
                if (!hardWake && snoozesUsed < maxSnoozes) {
                    builder.addAction(0, "چرت", snoozeIntent)
                }
                // An alarm with missions, or a hardWake one, offers no dismiss button, so the user
                // has to open the ring screen.
                if (!hardWake && !hasMissions) {
                    builder.addAction(0, "خاموش", dismissIntent)
                }
            }
        }
        // Runs only after every early return above, so the service goes foreground only for an
        // alarm it will actually ring.
        startForeground(NOTIFICATION_ID, builder.build())

        // A JSON null, a blank string or the literal text "null" all become null, which later
        // selects the system default tone.
        val uri = if (alarm.isNull("soundUri")) null else alarm.optString("soundUri").takeIf { it.isNotBlank() && it != "null" }
        val gradual = alarm.optBoolean("gradualVolume", true)
        // A stored 300 is clamped to 120 seconds and a stored 2 to 5.
        val rampSeconds = alarm.optInt("gradualVolumeSeconds", 30).coerceIn(5, 120)
        startSound(uri, gradual, rampSeconds)
        if (alarm.optBoolean("vibrate", true)) startVibration(alarm.optString("vibrationPattern", "standard"))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        resetPlayback()
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    private fun resetPlayback() {
        handler.removeCallbacksAndMessages(null)
        player?.runCatching { stop() }
        player?.release()
        player = null
        vibrator?.cancel()
        vibrator = null
    }

    private fun startSound(rawUri: String?, gradual: Boolean, rampSeconds: Int) {
        val fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // A URI that fails to parse also falls back to the default tone.
        val chosen = rawUri?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: fallback
        // The fallback is passed on only when it differs from the chosen URI, so a failing default
        // is never retried with itself.
        startSoundUri(chosen, gradual, rampSeconds, fallback?.takeUnless { it == chosen })
    }

    private fun startSoundUri(uri: Uri?, gradual: Boolean, rampSeconds: Int, fallback: Uri?) {
        // When no default tone exists either, the alarm stays silent, though vibration can still
        // run.
        if (uri == null) return
        val media = MediaPlayer()
        // Set before preparing so the callbacks below can tell whether this player is still
        // current.
        player = media
        try {
            media.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            media.setDataSource(this, uri)
            media.isLooping = true
            val initialVolume = if (gradual) 0.12f else 1f
            media.setVolume(initialVolume, initialVolume)
            media.setOnPreparedListener {
                // If the ring was reset or replaced while preparing, this player is never started.
                if (player !== media) return@setOnPreparedListener
                it.start()
                if (gradual) rampVolume(it, rampSeconds)
            }
            // Returning true marks the error as handled; the single retry passes a null fallback,
            // so at most one retry is chained.
            media.setOnErrorListener { _, _, _ ->
                if (player === media) player = null
                media.runCatching { release() }
                if (fallback != null) startSoundUri(fallback, gradual, rampSeconds, null)
                true
            }
            media.prepareAsync()
        } catch (_: Throwable) {
            if (player === media) player = null
            media.runCatching { release() }
            if (fallback != null) startSoundUri(fallback, gradual, rampSeconds, null)
        }
    }

    private fun rampVolume(media: MediaPlayer, rampSeconds: Int) {
        val steps = 20
        // Twenty steps spread over the ramp: 30 seconds gives 1500 ms between steps, with the last
        // step at 30000 ms.
        val delay = (rampSeconds * 1000L / steps).coerceAtLeast(250L)
        for (index in 1..steps) {
            handler.postDelayed({
                if (player !== media) return@postDelayed
                // Rises linearly from the starting 0.12: step 1 gives 0.164 and step 20 gives
                // exactly 1.0.
                val volume = 0.12f + (0.88f * index / steps)
                media.runCatching { setVolume(volume, volume) }
            }, delay * index)
        }
    }

    private fun startVibration(pattern: String) {
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // Each array starts with a 0 ms delay, then alternates vibrate and pause durations in
        // milliseconds.
        val timings = when (pattern) {
            "gentle" -> longArrayOf(0, 220, 420, 220, 900)
            "strong" -> longArrayOf(0, 800, 180, 800, 280)
            else -> longArrayOf(0, 500, 300, 500, 700)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 0 loops the whole pattern until resetPlayback cancels it.
            vibrator?.vibrate(VibrationEffect.createWaveform(timings, 0))
        } else {
            @Suppress("DEPRECATION") vibrator?.vibrate(timings, 0)
        }
    }

    private fun acquireWakeLock() {
        // A lock that is already held is kept, and because it is not reference counted, repeated
        // starts never stack up acquisitions that need matching releases.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ravand:AlarmRing").apply {
            setReferenceCounted(false)
            // The 15-minute timeout releases the lock even if onDestroy never runs.
            acquire(15 * 60 * 1000L)
        }
    }

    private fun createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        val ringing = NotificationChannel(CHANNEL_ID_PUBLIC, "آلارم‌های روند", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "زنگ‌های تمام‌صفحه روند"
            // Every channel is silent and non-vibrating because the service plays its own sound
            // and vibration.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        val privateRinging = NotificationChannel(CHANNEL_ID_PRIVATE, "آلارم‌های خصوصی روند", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "زنگ‌های خصوصی روند"
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        }
        val test = NotificationChannel(CHANNEL_ID_TEST, "تست آلارم روند", NotificationManager.IMPORTANCE_LOW).apply {
            description = "اعلان کم‌مزاحمت برای اجرای تست آلارم"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        }
        // Creating a channel whose id already exists does not change the importance or sound of
        // the existing channel.
        manager.createNotificationChannel(ringing)
        manager.createNotificationChannel(privateRinging)
        manager.createNotificationChannel(test)
    }

    /**
     * Clearing the sign bit keeps the code non-negative: a hash of -5 becomes 2147483643.
     */
    private fun stableRequestCode(value: String): Int = value.hashCode() and Int.MAX_VALUE

    companion object {
        private const val CHANNEL_ID_PUBLIC = "ravand_alarm_ringing_v1"
        private const val CHANNEL_ID_PRIVATE = "ravand_alarm_private_v1"
        private const val CHANNEL_ID_TEST = "ravand_alarm_test_v2"
        private const val NOTIFICATION_ID = 99101
        private const val EXTRA_ALARM_ID = "alarm_id"
        private const val EXTRA_VERIFICATION = "is_verification"

        /**
         * Builds the start intent that onStartCommand expects; the verification flag defaults to
         * false, which rings the normal alarm.
         */
        fun intent(context: Context, alarmId: String, verification: Boolean = false): Intent =
            Intent(context, AlarmRingingService::class.java).apply {
                putExtra(EXTRA_ALARM_ID, alarmId)
                putExtra(EXTRA_VERIFICATION, verification)
            }
    }
}
