package com.evlavio.ravand.fitness

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.evlavio.ravand.R

/**
 * Foreground location service for a walking session. WalkingTrackingBridge starts it with
 * WALKING_START or WALKING_RESUME and stops it with stopService; every GPS fix goes to the
 * process-wide WalkingTrackingRuntime, and each accepted snapshot is saved for the active account
 * scope and announced to the bridge with a WALKING_UPDATE broadcast.
 */
class WalkingTrackingService : Service() {
    private var locationManager: LocationManager? = null
    private var listening = false
    private val listener = LocationListener { location -> onLocation(location) }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground before anything else, even when the
        // service stops again right away.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ravand_notification_v2)
                .setContentTitle("پیاده‌روی روند")
                .setContentText("مسیر پیاده‌روی در حال ثبت است")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_WORKOUT)
                .setOngoing(true)
                .build(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            },
        )
        val action = intent?.action
        // Only a start or resume of a running session needs fixes; anything else ends the service.
        if ((action != ACTION_START && action != ACTION_RESUME) ||
            WalkingTrackingRuntime.snapshot().status != WalkingRuntimeStatus.ACTIVE ||
            !requestUpdates()
        ) {
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        removeUpdates()
        super.onDestroy()
    }

    private fun requestUpdates(): Boolean {
        if (listening) return true
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_UPDATE_INTERVAL_MS,
                0f,
                listener,
                Looper.getMainLooper(),
            )
            locationManager = manager
            listening = true
            true
        } catch (e: SecurityException) {
            // Permission was withdrawn after the bridge checked it.
            false
        } catch (e: IllegalArgumentException) {
            // The device has no GPS provider.
            false
        }
    }

    private fun removeUpdates() {
        if (!listening) return
        locationManager?.removeUpdates(listener)
        locationManager = null
        listening = false
    }

    private fun onLocation(location: Location) {
        // A rejected fix changes nothing, so nothing is saved or sent.
        val snapshot = WalkingTrackingRuntime.accept(location) ?: return
        WalkingAccountScopeStore(this).activeScopeToken()?.let { scopeToken ->
            WalkingTrackingRecoveryStore(this).save(scopeToken, snapshot)
        }
        sendBroadcast(
            Intent(ACTION_UPDATE)
                .setPackage(packageName)
                .putExtra("eventKind", "location"),
        )
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "پیاده‌روی روند",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "ثبت مسیر پیاده‌روی در پس‌زمینه"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private companion object {
        const val ACTION_START = "com.evlavio.ravand.fitness.WALKING_START"
        const val ACTION_RESUME = "com.evlavio.ravand.fitness.WALKING_RESUME"
        const val ACTION_UPDATE = "com.evlavio.ravand.fitness.WALKING_UPDATE"
        const val CHANNEL_ID = "ravand_walking_tracking_v1"
        const val NOTIFICATION_ID = 7_301
        const val MIN_UPDATE_INTERVAL_MS = 2_000L
    }
}
