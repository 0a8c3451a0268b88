/*
 * Stores daily and hourly step counts in SharedPreferences, keeping each signed-in account's data
 * under its own hashed key prefix. Two inputs feed it: raw cumulative sensor readings, turned into
 * deltas against a stored baseline, and per-hour imports from a recording source. setActiveAccount
 * must run first; until an account scope is stored, reads return null or empty, and sensor
 * readings return zero steps without writing anything. A tracking session records each hour's
 * count from before the session as a base, and later imports add to that base. Readings, imports
 * and reconciles also remove entries older than 400 days, at most once per calendar day.
 */
package com.evlavio.ravand.fitness

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * Keeps no step counts in memory. Each call reads the shared preferences afresh, and each instance
 * synchronizes only on itself.
 */
class StepCounterStore(context: Context) {
    /**
     * Uses the application context so the store does not keep a shorter-lived context reachable.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Day keys use yyyy-MM-dd, so comparing day strings gives calendar order, which pruning relies
     * on. Both formatters use the default time zone and are shared across calls. They are used
     * only inside synchronized methods, so they are never used by two callers at once.
     */
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val hourFormat = SimpleDateFormat("HH", Locale.US)

    /**
     * A null or blank id only clears the active scope and leaves every account's stored data in
     * place. Otherwise the id's hash becomes the scope, and legacy unscoped keys are copied into
     * it once. Switching to a different scope also drops that scope's sensor baseline, so the next
     * reading starts fresh.
     */
    @Synchronized
    fun setActiveAccount(userId: String?) {
        val normalized = userId?.trim().orEmpty()
        if (normalized.isEmpty()) {
            prefs.edit().remove(KEY_ACTIVE_SCOPE).apply()
            return
        }
        val scope = accountScope(normalized)
        // The migration runs and applies before the scope editor is opened, so the accuracy
        // migration below already sees the copied history keys.
        if (!prefs.getBoolean(KEY_LEGACY_MIGRATED, false)) {
            migrateLegacyStorage(scope)
        }
        // Read before the new scope is put, because edits pending in the editor do not change what
        // prefs returns until apply.
        val previousScope = activeScope()
        val prefix = "$KEY_SCOPE_PREFIX$scope::"
        val editor = prefs.edit().putString(KEY_ACTIVE_SCOPE, scope)
        ensureAccuracyMigration(editor, prefix)
        if (previousScope != scope) {
            val startedKey = prefix + KEY_ACCOUNT_ACTIVATED_AT
            // Forces the activation time strictly above the scope's last stored one. For example,
            // a stored 5000 with the clock at 4990 gives 5001, so the session id stamped below
            // differs from the one stamped at the previous activation.
            val nowAfterPreviousStart = maxOf(
                System.currentTimeMillis(),
                prefs.getLong(startedKey, -1L) + 1L
            )
            // Dropping the last day and the raw baseline means the first reading after returning
            // to this account only records a new baseline. Steps walked while another account was
            // active are not credited.
            editor
                .putLong(startedKey, nowAfterPreviousStart)
                .remove(prefix + KEY_LAST_DAY)
                .remove(prefix + KEY_LAST_BOOT)
                .remove(prefix + KEY_LAST_TOTAL)
                .remove(prefix + KEY_LAST_RECORDED_AT)
            // If tracking is already on, a new session starts at the activation time, and the
            // current hour's count is kept as its base.
            if (prefs.getBoolean(prefix + KEY_TRACKING_ENABLED, false)) {
                editor.putLong(prefix + KEY_TRACKING_SESSION_STARTED_AT, nowAfterPreviousStart)
                freezeCurrentHourBase(editor, prefix, nowAfterPreviousStart, nowAfterPreviousStart)
            }
        } else if (
            prefs.getBoolean(prefix + KEY_TRACKING_ENABLED, false) &&
            prefs.getLong(prefix + KEY_TRACKING_SESSION_STARTED_AT, -1L) <= 0L
        ) {
            // The same scope was activated again with tracking on but no session start stored, so
            // a session is created now.
            val now = System.currentTimeMillis()
            editor.putLong(prefix + KEY_TRACKING_SESSION_STARTED_AT, now)
            freezeCurrentHourBase(editor, prefix, now, now)
        }
        // Every change for the scope lands in one apply, so the new active scope and its reset
        // baseline become visible together.
        editor.apply()
    }

    /**
     * Gates every per-account read. A blank stored scope counts as no account.
     */
    @Synchronized
    fun hasActiveAccount(): Boolean = activeScope() != null

    /**
     * Clears only the raw sensor baseline of the active scope and keeps history, so the next
     * sensor reading records a new baseline and adds nothing. Does nothing when no account is
     * active.
     */
    @Synchronized
    fun prepareForSystemRecovery() {
        val prefix = currentScopePrefix() ?: return
        val editor = prefs.edit()
        ensureAccuracyMigration(editor, prefix)
        clearRawSensorBaseline(editor, prefix)
        editor.apply()
    }

    /**
     * Returns null when no account is active, or when the stored time is missing or not positive.
     */
    @Synchronized
    fun activeAccountStartedAtMillis(): Long? {
        if (!hasActiveAccount()) return null
        return prefs.getLong(scoped(KEY_ACCOUNT_ACTIVATED_AT), -1L).takeIf { it > 0L }
    }

    @Synchronized
    fun trackingSessionStartedAtMillis(): Long? {
        if (!hasActiveAccount()) return null
        return prefs.getLong(scoped(KEY_TRACKING_SESSION_STARTED_AT), -1L).takeIf { it > 0L }
    }

    @Synchronized
    fun isTrackingEnabled(): Boolean =
        hasActiveAccount() && prefs.getBoolean(scoped(KEY_TRACKING_ENABLED), false)

    @Synchronized
    fun trackingMode(): String? =
        if (hasActiveAccount()) prefs.getString(scoped(KEY_TRACKING_MODE), null) else null

    @Synchronized
    fun isStepCountNotificationEnabled(): Boolean =
        hasActiveAccount() && prefs.getBoolean(scoped(KEY_STEP_COUNT_NOTIFICATION_ENABLED), false)

    @Synchronized
    fun setStepCountNotificationEnabled(enabled: Boolean) {
        val prefix = currentScopePrefix() ?: return
        prefs.edit()
            .putBoolean(prefix + KEY_STEP_COUNT_NOTIFICATION_ENABLED, enabled)
            .apply()
    }

    /**
     * Returns null when no goal is stored or the stored goal is zero or negative. The contains
     * check stops a missing key from reading as a goal of zero.
     */
    @Synchronized
    fun stepNotificationGoal(): Int? {
        if (!hasActiveAccount()) return null
        val key = scoped(KEY_STEP_NOTIFICATION_GOAL)
        if (!prefs.contains(key)) return null
        return prefs.getInt(key, 0).takeIf { it > 0 }
    }

    @Synchronized
    fun setStepNotificationGoal(goal: Int?) {
        val prefix = currentScopePrefix() ?: return
        val editor = prefs.edit()
        // Null, zero and negative goals all remove the key, after which stepNotificationGoal
        // returns null.
        val validGoal = goal?.takeIf { it > 0 }
        if (validGoal == null) {
            editor.remove(prefix + KEY_STEP_NOTIFICATION_GOAL)
        } else {
            editor.putInt(prefix + KEY_STEP_NOTIFICATION_GOAL, validGoal)
        }
        editor.apply()
    }

    /**
     * Turning tracking on from off starts a session. It sets the session time, keeps the current
     * hour's count as the base for later imports, and clears the raw baseline so the first sensor
     * reading credits nothing. Calling it while tracking is already on only updates a non-blank
     * mode. Turning tracking off removes the mode, the session time and the raw baseline, but
     * keeps history.
     */
    @Synchronized
    fun setTrackingEnabled(enabled: Boolean, mode: String? = null) {
        val prefix = currentScopePrefix() ?: return
        val key = prefix + KEY_TRACKING_ENABLED
        val wasEnabled = prefs.getBoolean(key, false)
        val editor = prefs.edit().putBoolean(key, enabled)
        if (enabled) {
            if (!mode.isNullOrBlank()) editor.putString(prefix + KEY_TRACKING_MODE, mode)
            if (!wasEnabled) {
                val now = System.currentTimeMillis()
                editor.putLong(prefix + KEY_TRACKING_SESSION_STARTED_AT, now)
                freezeCurrentHourBase(editor, prefix, now, now)
                clearRawSensorBaseline(editor, prefix)
            }
        } else {
            editor
                .remove(prefix + KEY_TRACKING_MODE)
                .remove(prefix + KEY_TRACKING_SESSION_STARTED_AT)
            clearRawSensorBaseline(editor, prefix)
        }
        editor.apply()
    }

    /**
     * Turns a cumulative sensor count into daily and hourly steps by subtracting the stored
     * baseline from the same boot. Example: a baseline of 1000 recorded 60 s ago and a reading of
     * 1150 in the same boot give a delta of 150, under the 324 allowed, so 150 is added to today
     * and to the current hour. Without an active account nothing is stored, and the snapshot
     * carries zero steps.
     */
    @Synchronized
    fun handleSensorReading(
        cumulativeSteps: Int,
        bootSessionId: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): StepSnapshot {
        val safeCumulative = cumulativeSteps.coerceAtLeast(0)
        val today = dayFormat.format(Date(nowMillis))
        if (!hasActiveAccount()) {
            return StepSnapshot(today, 0, safeCumulative, bootSessionId, nowMillis)
        }

        // The reading's hour in the default time zone, clamped to 0..23, selects the hourly
        // bucket.
        val hour = hourFormat.format(Date(nowMillis)).toIntOrNull()?.coerceIn(0, 23) ?: 0
        val previousDay = prefs.getString(scoped(KEY_LAST_DAY), null)
        val previousBoot = prefs.getString(scoped(KEY_LAST_BOOT), null)
        // Null means no baseline exists yet, as after first use, an account switch or a tracking
        // toggle. Such a reading only records the baseline.
        val previousCumulative =
            if (prefs.contains(scoped(KEY_LAST_TOTAL))) prefs.getInt(scoped(KEY_LAST_TOTAL), safeCumulative) else null
        val previousRecordedAt =
            if (prefs.contains(scoped(KEY_LAST_RECORDED_AT))) {
                prefs.getLong(scoped(KEY_LAST_RECORDED_AT), nowMillis)
            } else {
                null
            }

        // Starts from today's stored count, which stays unchanged when there is no baseline.
        var todaySteps = prefs.getInt(historyKey(today), 0)
        var addedToHistory = 0
        if (previousCumulative != null) {
            // A new boot resets the sensor counter, so no delta can be derived from the old baseline.
            addedToHistory = if (previousBoot != bootSessionId) {
                0
            } else {
                val delta = safeCumulative - previousCumulative
                // A counter that goes backwards within one boot, or a jump larger than the elapsed
                // time allows, credits nothing. The new value still becomes the baseline, so the
                // jump is dropped rather than counted later.
                if (
                    delta < 0 ||
                    !isPlausibleSensorDelta(delta, previousRecordedAt, nowMillis)
                ) {
                    0
                } else {
                    delta
                }
            }
            // If the last reading fell on another day, today's total is replaced by just this
            // delta, so steps taken across midnight all count for the new day.
            todaySteps = if (previousDay == today) todaySteps + addedToHistory else addedToHistory
        }

        val editor = prefs.edit()
        // Hour buckets change only when steps were credited, and the bucket is then marked as
        // sensor-sourced.
        if (addedToHistory > 0) {
            val key = hourlyKey(today, hour)
            editor.putInt(key, prefs.getInt(key, 0) + addedToHistory)
                .putString(hourlySourceKey(today, hour), MODE_SENSOR_MANAGER)
        }
        // The day entry and baseline are written even when nothing was added, so the baseline
        // always follows the latest reading.
        editor
            .putInt(historyKey(today), todaySteps)
            .putString(historySourceKey(today), MODE_SENSOR_MANAGER)
            .putLong(historyUpdatedAtKey(today), nowMillis)
            .putString(scoped(KEY_LAST_DAY), today)
            .putString(scoped(KEY_LAST_BOOT), bootSessionId)
            .putInt(scoped(KEY_LAST_TOTAL), safeCumulative)
            .putLong(scoped(KEY_LAST_RECORDED_AT), nowMillis)
            .apply()

        pruneHistoryIfNeeded(nowMillis)
        return StepSnapshot(today, todaySteps, safeCumulative, bootSessionId, nowMillis)
    }

    /**
     * Stores an hour's step count from the recording source as base plus steps, where base is what
     * the bucket held before the current tracking session. The session id is the session start
     * time, falling back to the activation time and then to the record time. The base is kept per
     * bucket and session, so importing the same hour again replaces the session's share instead of
     * adding to it, apart from the non-authoritative rule below.
     */
    @Synchronized
    fun importRecordingHour(
        day: String,
        hour: Int,
        steps: Int,
        recordedAtMillis: Long,
        authoritative: Boolean,
    ): StepHourlySnapshot {
        val safeHour = hour.coerceIn(0, 23)
        val safeSteps = steps.coerceAtLeast(0)
        val sessionId = trackingSessionStartedAtMillis()
            ?: activeAccountStartedAtMillis()
            ?: recordedAtMillis
        val key = hourlyKey(day, safeHour)
        val sourceKey = hourlySourceKey(day, safeHour)
        val sessionKey = hourlySessionKey(day, safeHour)
        val sessionBaseKey = hourlySessionBaseKey(day, safeHour)
        val previousSteps = prefs.getInt(key, 0)
        val sensorMode = trackingMode() == MODE_SENSOR_MANAGER
        val storedSession = prefs.getLong(sessionKey, -1L)
        val sessionBucket = trackingSessionStartedAtMillis()?.let { hourBucketId(it) }
        val bucket = hourBucketId(day, safeHour)
        // Steps already counted in this hour before the current session started are kept as a base.
        val base = when {
            // The hour is already stamped for this session, so its stored base is reused.
            storedSession == sessionId -> prefs.getInt(sessionBaseKey, 0)
            // Bucket strings compare in time order. An hour after the session's first hour lies
            // wholly inside the session, so it has no earlier steps; any other hour not yet
            // stamped keeps its whole stored count as the base.
            sessionBucket != null && bucket > sessionBucket -> 0
            else -> previousSteps
        }
        var total = base + safeSteps
        // Non-authoritative imports never lower the bucket, unless the stored value has drifted far above it.
        if (
            !authoritative &&
            (safeSteps <= 0 ||
                previousSteps <= total + CURRENT_BUCKET_SEVERE_DRIFT_STEPS ||
                previousSteps <= total * 2)
        ) {
            // Example: a stored 500 and a computed 300 give 500, because 500 is within 400 of 300.
            // A stored 1000 is above both 700 and 600, so 300 replaces it. An import of zero steps
            // never lowers the bucket.
            total = maxOf(previousSteps, total)
        }
        // The source tag follows the current tracking mode, not the caller. The base is stored so
        // the next import in the same session reuses it.
        prefs.edit()
            .putInt(key, total)
            .putString(sourceKey, if (sensorMode) MODE_SENSOR_MANAGER else MODE_RECORDING_API)
            .putLong(sessionKey, sessionId)
            .putInt(sessionBaseKey, base)
            .apply()
        pruneHistoryIfNeeded(recordedAtMillis)
        return StepHourlySnapshot(day, safeHour, total, recordedAtMillis)
    }

    /**
     * Rebuilds a day's total as the sum of its hour buckets, counting negative buckets as zero. A
     * day with no hour buckets keeps its stored total, or 0 if none is stored. Example: bucket 08
     * at 1200 and bucket 09 at 300 give 1500, whatever the old day total was.
     */
    @Synchronized
    fun reconcileRecordingDay(day: String, recordedAtMillis: Long): StepSnapshot {
        var hasHourly = false
        var total = 0
        for (hour in 0 until 24) {
            val key = hourlyKey(day, hour)
            if (prefs.contains(key)) {
                total += prefs.getInt(key, 0).coerceAtLeast(0)
                hasHourly = true
            }
        }
        val storedTotal = prefs.getInt(historyKey(day), 0)
        if (!hasHourly) {
            total = storedTotal
        }
        // The day counts as sensor-owned only in sensor mode, and only when it is the same day as
        // the record time. Past days reconciled in sensor mode are marked recording-sourced.
        val sensorOwned =
            trackingMode() == MODE_SENSOR_MANAGER && day == dayFormat.format(Date(recordedAtMillis))
        prefs.edit()
            .putInt(historyKey(day), total)
            .putString(historySourceKey(day), if (sensorOwned) MODE_SENSOR_MANAGER else MODE_RECORDING_API)
            .putLong(historyUpdatedAtKey(day), recordedAtMillis)
            .apply()
        pruneHistoryIfNeeded(recordedAtMillis)
        // Only a sensor-owned day reports the raw baseline and boot id. Other days use the
        // recording mode constant as the boot id.
        val cumulative =
            if (sensorOwned && prefs.contains(scoped(KEY_LAST_TOTAL))) prefs.getInt(scoped(KEY_LAST_TOTAL), 0) else null
        val bootSessionId = if (sensorOwned) {
            prefs.getString(scoped(KEY_LAST_BOOT), null) ?: MODE_SENSOR_MANAGER
        } else {
            MODE_RECORDING_API
        }
        return StepSnapshot(day, total, cumulative, bootSessionId, recordedAtMillis)
    }

    /**
     * In recording mode, today's stored entry is returned as it is, with no raw count. Otherwise
     * the snapshot reports today, or the last sensor day when today has no entry, along with the
     * sensor baseline if one exists. Returns null when neither day is stored.
     */
    @Synchronized
    fun currentSnapshot(): StepSnapshot? {
        if (!hasActiveAccount()) return null
        val now = System.currentTimeMillis()
        var day = dayFormat.format(Date(now))
        if (trackingMode() == MODE_RECORDING_API && prefs.contains(historyKey(day))) {
            return StepSnapshot(day, prefs.getInt(historyKey(day), 0), null, MODE_RECORDING_API, now)
        }
        if (!prefs.contains(historyKey(day))) {
            day = prefs.getString(scoped(KEY_LAST_DAY), null) ?: return null
        }
        val hasBaseline = prefs.contains(scoped(KEY_LAST_TOTAL))
        val cumulative = if (hasBaseline) prefs.getInt(scoped(KEY_LAST_TOTAL), 0) else null
        val bootSessionId = if (hasBaseline) prefs.getString(scoped(KEY_LAST_BOOT), null) else null
        // The timestamp is the later of the last reading and the day's update time. If both are
        // missing or zero, the current time is used.
        val recordedAt = maxOf(
            if (prefs.contains(scoped(KEY_LAST_RECORDED_AT))) prefs.getLong(scoped(KEY_LAST_RECORDED_AT), now) else 0L,
            prefs.getLong(historyUpdatedAtKey(day), 0L)
        ).takeIf { it > 0L } ?: now
        return StepSnapshot(day, prefs.getInt(historyKey(day), 0), cumulative, bootSessionId, recordedAt)
    }

    /**
     * Walks back from today over 1 to 370 days and returns only days that have a stored entry,
     * oldest first. Sorting works because yyyy-MM-dd strings sort by date. The raw count and boot
     * id are attached only to the day that matches the current snapshot and is not
     * recording-sourced. A day without an update time falls back to the snapshot's time or to now.
     */
    @Synchronized
    fun history(days: Int): List<StepSnapshot> {
        if (!hasActiveAccount()) return emptyList()
        val count = days.coerceIn(1, 370)
        val calendar = Calendar.getInstance()
        val result = ArrayList<StepSnapshot>(count)
        val current = currentSnapshot()
        for (i in 0 until count) {
            val day = dayFormat.format(calendar.time)
            if (prefs.contains(historyKey(day))) {
                val source = prefs.getString(historySourceKey(day), null)
                val sameDay = current?.takeIf { it.day == day }
                result.add(
                    StepSnapshot(
                        day,
                        prefs.getInt(historyKey(day), 0),
                        if (source != MODE_RECORDING_API) sameDay?.cumulativeSteps else null,
                        if (source == MODE_RECORDING_API) MODE_RECORDING_API else sameDay?.bootSessionId,
                        prefs.getLong(
                            historyUpdatedAtKey(day),
                            sameDay?.recordedAtMillis ?: System.currentTimeMillis()
                        )
                    )
                )
            }
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        return result.sortedBy { it.day }
    }

    /**
     * Lists every stored hour bucket over the same window of 1 to 370 days, showing negatives as
     * zero and ordering by day, then hour. Each entry's time is the current time of day moved back
     * to that day, not the time of the hour itself.
     */
    @Synchronized
    fun hourlyHistory(days: Int): List<StepHourlySnapshot> {
        if (!hasActiveAccount()) return emptyList()
        val count = days.coerceIn(1, 370)
        val calendar = Calendar.getInstance()
        // The capacity assumes about eight filled hours per day, and the list grows if more are
        // found.
        val result = ArrayList<StepHourlySnapshot>(count * 8)
        for (i in 0 until count) {
            val day = dayFormat.format(calendar.time)
            for (hour in 0 until 24) {
                val key = hourlyKey(day, hour)
                if (prefs.contains(key)) {
                    result.add(
                        StepHourlySnapshot(
                            day,
                            hour,
                            prefs.getInt(key, 0).coerceAtLeast(0),
                            calendar.timeInMillis
                        )
                    )
                }
            }
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        return result.sortedWith(compareBy<StepHourlySnapshot> { it.day }.thenBy { it.hour })
    }

    /**
     * Allows five steps per elapsed second plus a burst of 24, but never less than 80. Example: 10
     * s gives ceil(50) + 24 = 74, which is raised to 80, and 60 s gives 324. With no previous time
     * only 80 are allowed, and a clock that runs backwards counts as zero elapsed.
     */
    private fun isPlausibleSensorDelta(delta: Int, previousRecordedAtMillis: Long?, nowMillis: Long): Boolean {
        if (delta <= 0) return true
        if (previousRecordedAtMillis == null) return delta <= SENSOR_UNTIMED_BURST_ALLOWANCE
        val elapsedMillis = (nowMillis - previousRecordedAtMillis).coerceAtLeast(0L)
        val allowed = ceil(elapsedMillis / 1000.0 * MAX_PLAUSIBLE_STEPS_PER_SECOND).toInt() + SENSOR_BURST_ALLOWANCE
        return delta <= maxOf(SENSOR_UNTIMED_BURST_ALLOWANCE, allowed)
    }

    /**
     * Runs once per scope. It clears the raw baseline so the next reading adds nothing, and stamps
     * the current time on every day entry that lacks an update time. All changes, including the
     * done flag, go into the caller's editor, so they take effect together when the caller applies
     * it.
     */
    private fun ensureAccuracyMigration(editor: SharedPreferences.Editor, scopePrefix: String) {
        val migrationKey = scopePrefix + KEY_ACCURACY_MIGRATION_V2
        if (prefs.getBoolean(migrationKey, false)) return
        val now = System.currentTimeMillis()
        clearRawSensorBaseline(editor, scopePrefix)
        prefs.all.keys.asSequence()
            .filter { it.startsWith(scopePrefix + KEY_HISTORY_PREFIX) }
            .forEach { key ->
                val updatedAtKey = scopePrefix + KEY_HISTORY_UPDATED_AT_PREFIX +
                    key.removePrefix(scopePrefix + KEY_HISTORY_PREFIX)
                if (!prefs.contains(updatedAtKey)) {
                    editor.putLong(updatedAtKey, now)
                }
            }
        editor.putBoolean(migrationKey, true)
    }

    /**
     * Removing these three makes the next sensor reading find no baseline. The last day is kept.
     */
    private fun clearRawSensorBaseline(editor: SharedPreferences.Editor, scopePrefix: String) {
        editor
            .remove(scopePrefix + KEY_LAST_BOOT)
            .remove(scopePrefix + KEY_LAST_TOTAL)
            .remove(scopePrefix + KEY_LAST_RECORDED_AT)
    }

    /**
     * Sweeps at most once per calendar day of nowMillis for each scope. The day mark is written
     * after the sweep.
     */
    private fun pruneHistoryIfNeeded(nowMillis: Long) {
        if (!hasActiveAccount()) return
        val today = dayFormat.format(Date(nowMillis))
        if (prefs.getString(scoped(KEY_LAST_PRUNED_DAY), null) != today) {
            pruneHistory(nowMillis)
            prefs.edit().putString(scoped(KEY_LAST_PRUNED_DAY), today).apply()
        }
    }

    /**
     * Removes this scope's day and hour entries dated more than 400 days before nowMillis, by
     * comparing yyyy-MM-dd strings. A removed day total takes its source key with it, and a
     * removed hour total takes its source, session and base keys with it.
     */
    private fun pruneHistory(nowMillis: Long) {
        val prefix = currentScopePrefix() ?: return
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowMillis
        // Entries older than 400 days are dropped.
        calendar.add(Calendar.DAY_OF_YEAR, -400)
        val cutoffDay = dayFormat.format(calendar.time)
        val editor = prefs.edit()
        var changed = false
        for (key in prefs.all.keys) {
            if (!key.startsWith(prefix)) continue
            val localKey = key.removePrefix(prefix)
            // Branch order matters: steps_hour_ is a prefix of the hour source, session and base
            // keys, and steps_hour_session_ is a prefix of the base key. Testing the more specific
            // prefixes first sends each key to its own branch.
            when {
                localKey.startsWith(KEY_HISTORY_PREFIX) -> {
                    val day = localKey.removePrefix(KEY_HISTORY_PREFIX)
                    if (day >= cutoffDay) continue
                    editor.remove(key)
                    editor.remove(prefix + KEY_HISTORY_SOURCE_PREFIX + day)
                }
                localKey.startsWith(KEY_HISTORY_UPDATED_AT_PREFIX) -> {
                    val day = localKey.removePrefix(KEY_HISTORY_UPDATED_AT_PREFIX)
                    if (day >= cutoffDay) continue
                    editor.remove(key)
                }
                localKey.startsWith(KEY_HOURLY_SOURCE_PREFIX) -> {
                    // take(10) extracts the yyyy-MM-dd part of a day_hour bucket, and shorter keys
                    // are skipped.
                    val day = localKey.removePrefix(KEY_HOURLY_SOURCE_PREFIX).take(10)
                    if (day.length != 10) continue
                    if (day >= cutoffDay) continue
                    editor.remove(key)
                }
                localKey.startsWith(KEY_HOURLY_SESSION_BASE_PREFIX) -> {
                    val day = localKey.removePrefix(KEY_HOURLY_SESSION_BASE_PREFIX).take(10)
                    if (day.length != 10) continue
                    if (day >= cutoffDay) continue
                    editor.remove(key)
                }
                localKey.startsWith(KEY_HOURLY_SESSION_PREFIX) -> {
                    val day = localKey.removePrefix(KEY_HOURLY_SESSION_PREFIX).take(10)
                    if (day.length != 10) continue
                    if (day >= cutoffDay) continue
                    editor.remove(key)
                }
                localKey.startsWith(KEY_HOURLY_PREFIX) -> {
                    val bucket = localKey.removePrefix(KEY_HOURLY_PREFIX)
                    val day = bucket.take(10)
                    if (day.length != 10) continue
                    if (day >= cutoffDay) continue
                    editor.remove(key)
                    editor.remove(prefix + KEY_HOURLY_SOURCE_PREFIX + bucket)
                    editor.remove(prefix + KEY_HOURLY_SESSION_PREFIX + bucket)
                    editor.remove(prefix + KEY_HOURLY_SESSION_BASE_PREFIX + bucket)
                }
                else -> continue
            }
            // Reached only when a key was queued for removal, since kept keys leave the loop step
            // through continue.
            changed = true
        }
        if (changed) {
            editor.apply()
        }
    }

    // Moves unscoped keys written before per-account storage into the given account's scope.
    private fun migrateLegacyStorage(scope: String) {
        // Copies each legacy key under the scope's prefix with its stored type, and leaves the
        // unscoped originals in place. The unscoped flag means this runs only for the first
        // account activated after it appears.
        val prefix = "$KEY_SCOPE_PREFIX$scope::"
        val editor = prefs.edit()
        // The steps_hour_ check also matches the hour source, session and base keys.
        val legacyKeys = prefs.all.keys.filter { key ->
            key == KEY_TRACKING_ENABLED ||
                key == KEY_TRACKING_MODE ||
                key == KEY_RECORDING_STARTED_AT ||
                key == KEY_TRACKING_SESSION_STARTED_AT ||
                key == KEY_STEP_COUNT_NOTIFICATION_ENABLED ||
                key == KEY_STEP_NOTIFICATION_GOAL ||
                key == KEY_LAST_DAY ||
                key == KEY_LAST_BOOT ||
                key == KEY_LAST_TOTAL ||
                key == KEY_LAST_RECORDED_AT ||
                key == KEY_LAST_PRUNED_DAY ||
                key.startsWith(KEY_HISTORY_PREFIX) ||
                key.startsWith(KEY_HISTORY_SOURCE_PREFIX) ||
                key.startsWith(KEY_HISTORY_UPDATED_AT_PREFIX) ||
                key.startsWith(KEY_HOURLY_PREFIX) ||
                key.startsWith(KEY_HOURLY_SOURCE_PREFIX) ||
                key.startsWith(KEY_HOURLY_SESSION_PREFIX) ||
                key.startsWith(KEY_HOURLY_SESSION_BASE_PREFIX)
        }
        for (key in legacyKeys) {
            // Null values are skipped, and each value is written back with its own type under the
            // prefixed key.
            val value = prefs.all[key] ?: continue
            val target = prefix + key
            when (value) {
                is Boolean -> editor.putBoolean(target, value)
                is Int -> editor.putInt(target, value)
                is Long -> editor.putLong(target, value)
                is Float -> editor.putFloat(target, value)
                is String -> editor.putString(target, value)
                is Set<*> -> editor.putStringSet(target, value.filterIsInstance<String>().toSet())
            }
        }
        editor.putBoolean(KEY_LEGACY_MIGRATED, true).apply()
    }

    /**
     * Gives a timestamp's hour bucket in the default time zone, for comparison with other bucket
     * ids.
     */
    private fun hourBucketId(timestampMillis: Long): String {
        val date = Date(timestampMillis)
        val day = dayFormat.format(date)
        val hour = hourFormat.format(date).toIntOrNull()?.coerceIn(0, 23) ?: 0
        return hourBucketId(day, hour)
    }

    /**
     * Padding the hour to two digits keeps bucket ids the same length, so string order matches
     * time order, for example _09 before _10.
     */
    private fun hourBucketId(day: String, hour: Int): String =
        day + "_" + hour.coerceIn(0, 23).toString().padStart(2, '0')

    /**
     * Stamps the current hour bucket with a session id and records the hour's count so far as the
     * base, so importRecordingHour adds the session's steps on top of steps counted earlier in
     * that hour. The count is read from stored prefs, not from edits still pending in the editor.
     */
    private fun freezeCurrentHourBase(
        editor: SharedPreferences.Editor,
        scopePrefix: String,
        sessionId: Long,
        nowMillis: Long,
    ) {
        val date = Date(nowMillis)
        val day = dayFormat.format(date)
        val hour = hourFormat.format(date).toIntOrNull()?.coerceIn(0, 23) ?: 0
        val bucket = day + "_" + hour.toString().padStart(2, '0')
        val hourKey = scopePrefix + KEY_HOURLY_PREFIX + bucket
        editor
            .putLong(scopePrefix + KEY_HOURLY_SESSION_PREFIX + bucket, sessionId)
            .putInt(scopePrefix + KEY_HOURLY_SESSION_BASE_PREFIX + bucket, prefs.getInt(hourKey, 0).coerceAtLeast(0))
    }

    // First 16 bytes of the SHA-256 of the user id, as lowercase hex.
    private fun accountScope(userId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8))
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    private fun activeScope(): String? =
        prefs.getString(KEY_ACTIVE_SCOPE, null)?.takeIf { it.isNotBlank() }

    private fun currentScopePrefix(): String? =
        activeScope()?.let { "$KEY_SCOPE_PREFIX$it::" }

    /**
     * With no active account, keys get a fixed inactive prefix, so calls made then read and write
     * under that shared prefix instead of an account's.
     */
    private fun scoped(localKey: String): String =
        (currentScopePrefix() ?: "account_inactive::") + localKey

    private fun historyKey(day: String): String = scoped(KEY_HISTORY_PREFIX + day)

    private fun historySourceKey(day: String): String = scoped(KEY_HISTORY_SOURCE_PREFIX + day)

    private fun historyUpdatedAtKey(day: String): String = scoped(KEY_HISTORY_UPDATED_AT_PREFIX + day)

    /**
     * Pads the hour to two digits to match the bucket ids built by hourBucketId and
     * freezeCurrentHourBase. Pruning and session checks depend on that match.
     */
    private fun hourlyKey(day: String, hour: Int): String =
        scoped(KEY_HOURLY_PREFIX + day + "_" + hour.toString().padStart(2, '0'))

    private fun hourlySourceKey(day: String, hour: Int): String =
        scoped(KEY_HOURLY_SOURCE_PREFIX + day + "_" + hour.toString().padStart(2, '0'))

    private fun hourlySessionKey(day: String, hour: Int): String =
        scoped(KEY_HOURLY_SESSION_PREFIX + day + "_" + hour.toString().padStart(2, '0'))

    private fun hourlySessionBaseKey(day: String, hour: Int): String =
        scoped(KEY_HOURLY_SESSION_BASE_PREFIX + day + "_" + hour.toString().padStart(2, '0'))

    companion object {
        // A stored hour count must exceed the computed total by more than this, and also be more
        // than twice it, before a non-authoritative import may lower it.
        private const val CURRENT_BUCKET_SEVERE_DRIFT_STEPS = 400
        private const val KEY_ACCOUNT_ACTIVATED_AT = "account_activated_at"
        private const val KEY_ACCURACY_MIGRATION_V2 = "step_accuracy_migration_v2"
        private const val KEY_ACTIVE_SCOPE = "active_account_scope"
        private const val KEY_HISTORY_PREFIX = "steps_day_"
        private const val KEY_HISTORY_SOURCE_PREFIX = "steps_source_"
        private const val KEY_HISTORY_UPDATED_AT_PREFIX = "steps_updated_at_"
        private const val KEY_HOURLY_PREFIX = "steps_hour_"
        private const val KEY_HOURLY_SESSION_BASE_PREFIX = "steps_hour_session_base_"
        private const val KEY_HOURLY_SESSION_PREFIX = "steps_hour_session_"
        private const val KEY_HOURLY_SOURCE_PREFIX = "steps_hour_source_"
        private const val KEY_LAST_BOOT = "last_boot"
        private const val KEY_LAST_DAY = "last_day"
        private const val KEY_LAST_PRUNED_DAY = "last_pruned_day"
        private const val KEY_LAST_RECORDED_AT = "last_recorded_at"
        private const val KEY_LAST_TOTAL = "last_total"
        private const val KEY_LEGACY_MIGRATED = "legacy_account_scope_migrated_v1"
        private const val KEY_RECORDING_STARTED_AT = "recording_started_at"
        // Each scoped key is this prefix, then the scope hash, then ::, then the local key.
        private const val KEY_SCOPE_PREFIX = "account_"
        private const val KEY_STEP_COUNT_NOTIFICATION_ENABLED = "step_count_notification_enabled"
        private const val KEY_STEP_NOTIFICATION_GOAL = "step_notification_goal"
        private const val KEY_TRACKING_ENABLED = "tracking_enabled"
        private const val KEY_TRACKING_MODE = "tracking_mode"
        private const val KEY_TRACKING_SESSION_STARTED_AT = "tracking_session_started_at"
        // Rate used by isPlausibleSensorDelta together with the two allowances below.
        private const val MAX_PLAUSIBLE_STEPS_PER_SECOND = 5.0
        // The public mode values also serve as source tags, and as the boot id of
        // recording-sourced snapshots.
        const val MODE_RECORDING_API = "recording_api"
        const val MODE_SENSOR_MANAGER = "sensor_manager"
        // One preferences file holds every account's data, kept apart by scope prefixes.
        private const val PREFS = "ravand_step_counter"
        private const val SENSOR_BURST_ALLOWANCE = 24
        private const val SENSOR_UNTIMED_BURST_ALLOWANCE = 80
    }
}
