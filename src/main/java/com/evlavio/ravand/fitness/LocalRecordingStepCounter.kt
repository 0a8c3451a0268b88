package com.evlavio.ravand.fitness

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.fitness.FitnessLocal
import com.google.android.gms.fitness.LocalRecordingClient
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.data.LocalField
import com.google.android.gms.fitness.request.LocalDataReadRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Reads hourly step counts from Google Play services' Recording API (on-device, no account) and
 * persists them through [StepCounterStore]. Task callbacks arrive on the main thread.
 */
class LocalRecordingStepCounter(
    context: Context,
    private val store: StepCounterStore,
) {
    private val appContext: Context = context.applicationContext
    private val client: LocalRecordingClient by lazy { FitnessLocal.getLocalRecordingClient(appContext) }
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val hourFormat = SimpleDateFormat("HH", Locale.US)

    @Volatile
    private var disposed = false

    /**
     * The Recording API needs Play services, enabled, at LOCAL_RECORDING_CLIENT_MIN_VERSION_CODE or
     * later.
     */
    fun isSupported(): Boolean {
        val info = try {
            appContext.packageManager.getPackageInfo(PLAY_SERVICES_PACKAGE, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return false
        }
        if (info.applicationInfo?.enabled == false) return false
        return PackageInfoCompat.getLongVersionCode(info) >=
            LocalRecordingClient.LOCAL_RECORDING_CLIENT_MIN_VERSION_CODE
    }

    fun subscribe(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        try {
            client.subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA)
                .addOnSuccessListener { if (!disposed) onSuccess() }
                .addOnFailureListener { if (!disposed) onError(it) }
        } catch (error: Exception) {
            onError(error)
        }
    }

    /** [onDone] runs whether the unsubscribe succeeded or not. */
    fun unsubscribe(onDone: () -> Unit) {
        try {
            client.unsubscribe(LocalDataType.TYPE_STEP_COUNT_DELTA)
                .addOnCompleteListener { if (!disposed) onDone() }
        } catch (_: Exception) {
            onDone()
        }
    }

    /**
     * Reads the last [days] days (today included, at most 10: the Recording API keeps no more) in
     * hourly buckets, imports each hour that has data, then reconciles each such day and today.
     * Answers the day snapshots oldest first, so the last one is today.
     */
    fun readAndPersist(
        days: Int,
        onSuccess: (List<StepSnapshot>) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val now = System.currentTimeMillis()
        val start = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, -(days.coerceIn(1, MAX_DAYS) - 1))
        }.timeInMillis
        try {
            val request = LocalDataReadRequest.Builder()
                .aggregate(LocalDataType.TYPE_STEP_COUNT_DELTA)
                .bucketByTime(1, TimeUnit.HOURS)
                .setTimeRange(start, maxOf(now, start + 1), TimeUnit.MILLISECONDS)
                .build()
            client.readData(request)
                .addOnSuccessListener { response ->
                    if (disposed) return@addOnSuccessListener
                    val touchedDays = sortedSetOf<String>()
                    for (bucket in response.buckets) {
                        val points = bucket.dataSets.flatMap { it.dataPoints }
                        // An hour with no data point has nothing recorded, so it is not imported.
                        if (points.isEmpty()) continue
                        val steps = points.sumOf { it.getValue(LocalField.FIELD_STEPS).asInt() }
                        val bucketStart = bucket.getStartTime(TimeUnit.MILLISECONDS)
                        val bucketEnd = bucket.getEndTime(TimeUnit.MILLISECONDS)
                        val day = dayFormat.format(Date(bucketStart))
                        val hour = hourFormat.format(Date(bucketStart)).toInt()
                        // Only a whole hour that has ended is final; the current one still grows.
                        val authoritative = bucketEnd <= now && bucketEnd - bucketStart >= HOUR_MILLIS
                        store.importRecordingHour(day, hour, steps, now, authoritative)
                        touchedDays.add(day)
                    }
                    touchedDays.add(dayFormat.format(Date(now)))
                    onSuccess(touchedDays.map { store.reconcileRecordingDay(it, now) })
                }
                .addOnFailureListener { if (!disposed) onError(it) }
        } catch (error: Exception) {
            onError(error)
        }
    }

    /** Callbacks of reads and subscriptions still in flight are dropped from here on. */
    fun dispose() {
        disposed = true
    }

    private companion object {
        const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        const val MAX_DAYS = 10
        const val HOUR_MILLIS = 3_600_000L
    }
}
