/*
 * Persists device alarms as one JSON array in a private SharedPreferences file, next to per-alarm
 * snooze counters, the active owner, entitlement flags, a pending source-open record and the
 * ringing state. Each read parses the stored array afresh and each write replaces it, so callers
 * receive detached JSONObjects whose edits persist only through save. Visibility is decided
 * against the stored active owner, and runtimeAlarm adds entitlement checks, downgrading wake
 * settings when advanced wake is off. Ringing goes through synchronized beginRinging and
 * finishRinging: one active request plus a FIFO queue, each stamped with a per-process token so
 * entries left by an earlier process read as absent.
 */
package com.evlavio.ravand.alarm

import android.content.Context
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object AlarmStorage {
  private const val PREFS = "ravand_device_alarms_v1"
  private const val KEY_ALARMS = "alarms"
  private const val KEY_SNOOZE_PREFIX = "snooze_"
  private const val KEY_ACTIVE_OWNER = "active_owner"
  private const val KEY_LINKED_ALARMS_ALLOWED = "premium_linked_alarms_allowed"
  private const val KEY_ADVANCED_WAKE_ALLOWED = "premium_advanced_wake_allowed"
  private const val KEY_DEFAULT_LINKED_PRIVACY = "default_linked_privacy"
  private const val KEY_PENDING_SOURCE_OPEN = "pending_source_open"
  private const val KEY_ACTIVE_RING = "active_ring_v2"
  private const val KEY_RING_QUEUE = "ring_queue_v2"

  // Ring requests stored by an earlier process carry a different token and are ignored.
  private val processToken: String = UUID.randomUUID().toString()

  /**
   * Hides alarms not visible to the active owner and test-only alarms; findLinked, listLinked and
   * deleteLinked build on this, so linked lookups only ever see the current owner's alarms.
   */
  fun list(context: Context): MutableList<JSONObject> {
    return listAll(context)
      .filter { isVisibleForActiveOwner(context, it) && !it.optBoolean("testOnly", false) }
      .toMutableList()
  }

  /**
   * Malformed stored JSON yields an empty list instead of throwing; non-object entries become
   * empty objects and are then dropped by the id filter.
   */
  fun listAll(context: Context): MutableList<JSONObject> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_ALARMS, "[]") ?: "[]"
    val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    return (0 until array.length())
      .map { index -> array.optJSONObject(index) ?: JSONObject() }
      .filter { it.optString("id").isNotBlank() }
      .toMutableList()
  }

  /**
   * Searches every stored alarm, including other owners' and test-only ones, unlike the linked
   * lookups.
   */
  fun find(context: Context, id: String): JSONObject? {
    return listAll(context).firstOrNull { it.optString("id") == id }
  }

  /**
   * A missing sourceType counts as "personal"; the first match in stored order wins.
   */
  fun findLinked(context: Context, sourceType: String, sourceId: String): JSONObject? {
    return list(context).firstOrNull {
      it.optString("sourceType", "personal") == sourceType &&
        it.optString("sourceId") == sourceId
    }
  }

  fun listLinked(context: Context, sourceType: String): List<JSONObject> {
    return list(context).filter { it.optString("sourceType", "personal") == sourceType }
  }

  /**
   * Alarms with a blank id are ignored; an existing id is replaced in place, keeping list order,
   * otherwise the alarm is appended.
   */
  fun save(context: Context, alarm: JSONObject) {
    val id = alarm.optString("id")
    if (id.isBlank()) return
    val alarms = listAll(context)
    val index = alarms.indexOfFirst { it.optString("id") == id }
    if (index >= 0) alarms[index] = alarm else alarms.add(alarm)
    write(context, alarms)
  }

  /**
   * Besides the alarm itself, drops its snooze counter and removes it from the active ring slot
   * and the queue.
   */
  fun delete(context: Context, id: String) {
    write(context, listAll(context).filterNot { it.optString("id") == id })
    resetSnooze(context, id)
    removeFromRingTracking(context, id)
  }

  fun testAlarmIds(context: Context): List<String> {
    return listAll(context)
      .filter { it.optBoolean("testOnly", false) }
      .map { it.optString("id") }
      .filter { it.isNotBlank() }
  }

  /**
   * Only alarms visible to the active owner match, so another owner's alarm for the same source
   * survives; returns the removed ids, and with no match writes nothing and returns an empty list.
   */
  fun deleteLinked(context: Context, sourceType: String, sourceId: String): List<String> {
    val ids = list(context)
      .filter { it.optString("sourceType", "personal") == sourceType && it.optString("sourceId") == sourceId }
      .map { it.optString("id") }
      .filter { it.isNotBlank() }
    if (ids.isEmpty()) return emptyList()
    val idsSet = ids.toSet()
    write(
      context,
      listAll(context)
        .filterNot { idsSet.contains(it.optString("id")) }
    )
    ids.forEach {
      resetSnooze(context, it)
      removeFromRingTracking(context, it)
    }
    return ids
  }

  /**
   * Returns null for an unknown id. Disabling also clears the snooze counter, snoozedUntil and
   * wakeVerificationAt, each through its own reload and save, so the returned object is the copy
   * saved before those clears.
   */
  fun setEnabled(context: Context, id: String, enabled: Boolean): JSONObject? {
    val alarm = find(context, id) ?: return null
    alarm.put("enabled", enabled)
    save(context, alarm)
    if (!enabled) {
      resetSnooze(context, id)
      clearWakeVerificationAt(context, id)
    }
    return alarm
  }

  /**
   * A stored value that is blank after trimming reads as no owner.
   */
  fun activeOwner(context: Context): String? {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_ACTIVE_OWNER, null)
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
  }

  /**
   * A null or blank id removes the key rather than storing an empty owner.
   */
  fun setActiveOwner(context: Context, userId: String?) {
    val owner = userId?.trim()?.takeIf { it.isNotEmpty() }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
      if (owner == null) remove(KEY_ACTIVE_OWNER) else putString(KEY_ACTIVE_OWNER, owner)
    }.apply()
  }

  /**
   * Both flags read as false until this has been called once.
   */
  fun setProductAccess(
    context: Context,
    linkedAlarmsAllowed: Boolean,
    advancedWakeAllowed: Boolean,
  ) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putBoolean(KEY_LINKED_ALARMS_ALLOWED, linkedAlarmsAllowed)
      .putBoolean(KEY_ADVANCED_WAKE_ALLOWED, advancedWakeAllowed)
      .apply()
  }

  fun linkedAlarmsAllowed(context: Context): Boolean {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean(KEY_LINKED_ALARMS_ALLOWED, false)
  }

  fun advancedWakeAllowed(context: Context): Boolean {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean(KEY_ADVANCED_WAKE_ALLOWED, false)
  }

  /**
   * Personal alarms are always allowed; any other source type depends on the linked-alarms flag.
   */
  fun isRuntimeAllowed(context: Context, alarm: JSONObject): Boolean {
    if (alarm.optString("sourceType", "personal") == "personal") return true
    return linkedAlarmsAllowed(context)
  }

  /**
   * Returns a fresh copy, so the changes below never reach storage. Without advanced wake,
   * missions are emptied, hard wake and verification turned off, volume buttons snooze, vibration
   * is standard and volume ramps over 30 seconds.
   */
  fun runtimeAlarm(context: Context, id: String): JSONObject? {
    val alarm = find(context, id) ?: return null
    if (!isRuntimeAllowed(context, alarm)) return null
    if (advancedWakeAllowed(context)) return JSONObject(alarm.toString())
    return JSONObject(alarm.toString()).apply {
      put("missions", JSONArray())
      put("hardWake", false)
      put("wakeVerification", false)
      remove("wakeVerificationAt")
      put("volumeButtonBehavior", "snooze")
      put("vibrationPattern", "standard")
      put("gradualVolumeSeconds", 30)
    }
  }

  fun defaultLinkedPrivacy(context: Context): String {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_DEFAULT_LINKED_PRIVACY, "discreet") ?: "discreet"
  }

  /**
   * Matching is case-sensitive, so "FULL" or an empty string is stored as "discreet".
   */
  fun setDefaultLinkedPrivacy(context: Context, value: String) {
    val safe = when (value) {
      "full", "private" -> value
      else -> "discreet"
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_DEFAULT_LINKED_PRIVACY, safe)
      .apply()
  }

  /**
   * Only linked alarms with both a source id and an owner are recorded; a later call overwrites
   * any earlier pending record.
   */
  fun setPendingSourceOpen(context: Context, alarm: JSONObject) {
    val sourceType = alarm.optString("sourceType", "personal")
    val sourceId = alarm.optString("sourceId").trim()
    val ownerUserId = alarm.optString("ownerUserId").trim()
    if (sourceType == "personal" || sourceId.isEmpty() || ownerUserId.isEmpty()) return
    val data = JSONObject().apply {
      put("sourceType", sourceType)
      put("sourceId", sourceId)
      put("ownerUserId", ownerUserId)
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_PENDING_SOURCE_OPEN, data.toString())
      .apply()
  }

  /**
   * An unparseable record is deleted. When no owner is active or the owners differ, null is
   * returned but the record is kept, so it can still be consumed once the matching owner becomes
   * active.
   */
  fun consumePendingSourceOpen(context: Context): JSONObject? {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_PENDING_SOURCE_OPEN, null) ?: return null
    val parsed = runCatching { JSONObject(raw) }.getOrElse {
      prefs.edit().remove(KEY_PENDING_SOURCE_OPEN).apply()
      return null
    }
    val activeOwner = activeOwner(context)
    val pendingOwner = parsed.optString("ownerUserId").trim()
    if (activeOwner == null || pendingOwner.isEmpty() || pendingOwner != activeOwner) {
      return null
    }
    prefs.edit().remove(KEY_PENDING_SOURCE_OPEN).apply()
    return parsed
  }

  /**
   * A personal alarm with no owner is visible to everyone, even with no active owner; a linked
   * alarm needs a non-empty owner equal to the active one. Example: owner "" shows when personal
   * and hides when linked.
   */
  fun isVisibleForActiveOwner(context: Context, alarm: JSONObject): Boolean {
    if (alarm.optString("sourceType", "personal") == "personal") {
      val owner = alarm.optString("ownerUserId").trim()
      return owner.isEmpty() || owner == activeOwner(context)
    }
    val owner = alarm.optString("ownerUserId").trim()
    val active = activeOwner(context)
    return owner.isNotEmpty() && active != null && owner == active
  }

  /**
   * Counters start at zero, so the first call returns 1; the read and write are not under the ring
   * lock.
   */
  fun incrementSnooze(context: Context, id: String): Int {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val key = KEY_SNOOZE_PREFIX + id
    val next = prefs.getInt(key, 0) + 1
    prefs.edit().putInt(key, next).apply()
    return next
  }

  fun snoozeCount(context: Context, id: String): Int {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getInt(KEY_SNOOZE_PREFIX + id, 0)
  }

  /**
   * Epoch millis are stored as an ISO-8601 UTC instant, e.g. 0 becomes "1970-01-01T00:00:00Z";
   * unknown ids are a no-op.
   */
  fun setSnoozedUntil(context: Context, id: String, triggerAt: Long) {
    val alarm = find(context, id) ?: return
    alarm.put("snoozedUntil", Instant.ofEpochMilli(triggerAt).toString())
    save(context, alarm)
  }

  fun clearSnoozedUntil(context: Context, id: String) {
    val alarm = find(context, id) ?: return
    alarm.remove("snoozedUntil")
    save(context, alarm)
  }

  fun setWakeVerificationAt(context: Context, id: String, triggerAt: Long) {
    val alarm = find(context, id) ?: return
    alarm.put("wakeVerificationAt", Instant.ofEpochMilli(triggerAt).toString())
    save(context, alarm)
  }

  fun clearWakeVerificationAt(context: Context, id: String) {
    val alarm = find(context, id) ?: return
    alarm.remove("wakeVerificationAt")
    save(context, alarm)
  }

  /**
   * Clears both the counter key and the alarm's snoozedUntil field.
   */
  fun resetSnooze(context: Context, id: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().remove(KEY_SNOOZE_PREFIX + id).apply()
    clearSnoozedUntil(context, id)
  }

  /**
   * Returns true when the caller should ring now: the slot is empty or stale, or the same id and
   * verification pair is already active. Otherwise the pair is queued once and false returned.
   * Example: with A active, beginRinging(B, false) queues B, a repeat adds nothing, and
   * beginRinging(B, true) adds a second entry.
   */
  @Synchronized
  fun beginRinging(context: Context, id: String, verification: Boolean): Boolean {
    if (id.isBlank()) return false
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val active = prefs.getString(KEY_ACTIVE_RING, null)?.let(::decodeRingRequest)
    if (active == null) {
      prefs.edit().putString(KEY_ACTIVE_RING, encodeRingRequest(id, verification)).apply()
      return true
    }
    if (active.id == id && active.verification == verification) return true
    val queue = readRingQueue(context)
    if (queue.none { it.id == id && it.verification == verification }) {
      queue += AlarmRingRequest(id, verification)
      writeRingQueue(context, queue)
    }
    return false
  }

  /**
   * If another alarm holds the slot, this id is only dropped from the queue and the active request
   * stays. Otherwise queued entries are popped until one is found whose alarm still exists, is
   * visible and is allowed; skipped entries are discarded. That entry becomes active and is
   * returned for the caller to ring, and null empties the slot.
   */
  @Synchronized
  fun finishRinging(context: Context, id: String): AlarmRingRequest? {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val active = prefs.getString(KEY_ACTIVE_RING, null)?.let(::decodeRingRequest)
    if (active != null && active.id != id) {
      removeQueued(context, id)
      return null
    }
    val queue = readRingQueue(context)
    var next: AlarmRingRequest? = null
    while (queue.isNotEmpty() && next == null) {
      val candidate = queue.removeAt(0)
      val alarm = find(context, candidate.id)
      if (alarm != null && isVisibleForActiveOwner(context, alarm) && isRuntimeAllowed(context, alarm)) {
        next = candidate
      }
    }
    prefs.edit().apply {
      if (next == null) remove(KEY_ACTIVE_RING) else {
        putString(KEY_ACTIVE_RING, encodeRingRequest(next.id, next.verification))
      }
    }.apply()
    writeRingQueue(context, queue)
    return next
  }

  /**
   * Drops the active request and the whole queue at once.
   */
  @Synchronized
  fun resetRingingState(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(KEY_ACTIVE_RING)
      .remove(KEY_RING_QUEUE)
      .apply()
  }

  /**
   * Shares the object monitor with beginRinging and finishRinging, so deletion cannot interleave
   * with a ring hand-off.
   */
  @Synchronized
  private fun removeFromRingTracking(context: Context, id: String) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val active = prefs.getString(KEY_ACTIVE_RING, null)?.let(::decodeRingRequest)
    if (active?.id == id) prefs.edit().remove(KEY_ACTIVE_RING).apply()
    removeQueued(context, id)
  }

  /**
   * Not synchronized itself; its callers hold the lock.
   */
  private fun removeQueued(context: Context, id: String) {
    writeRingQueue(context, readRingQueue(context).filterNot { it.id == id })
  }

  /**
   * Entries that fail to decode, including those stamped by an earlier process, are dropped here,
   * so the next write purges them.
   */
  private fun readRingQueue(context: Context): MutableList<AlarmRingRequest> {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_RING_QUEUE, "[]") ?: "[]"
    val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    return (0 until array.length()).mapNotNull { index -> decodeRingRequest(array.optString(index)) }.toMutableList()
  }

  private fun writeRingQueue(context: Context, queue: List<AlarmRingRequest>) {
    val array = JSONArray()
    queue.forEach { array.put(encodeRingRequest(it.id, it.verification)) }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_RING_QUEUE, array.toString())
      .apply()
  }

  private fun encodeRingRequest(id: String, verification: Boolean): String {
    return JSONObject().apply {
      put("id", id)
      put("verification", verification)
      put("processToken", processToken)
    }.toString()
  }

  /**
   * Returns null for blank or unparseable input, a foreign process token or a blank id;
   * verification defaults to false.
   */
  private fun decodeRingRequest(raw: String?): AlarmRingRequest? {
    if (raw.isNullOrBlank()) return null
    val data = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    if (data.optString("processToken") != processToken) return null
    val id = data.optString("id").trim().takeIf { it.isNotEmpty() } ?: return null
    return AlarmRingRequest(id, data.optBoolean("verification", false))
  }

  /**
   * apply writes to disk asynchronously, but the in-memory preferences update at once, so the next
   * listAll already sees the new array.
   */
  private fun write(context: Context, alarms: List<JSONObject>) {
    val array = JSONArray()
    alarms.forEach { array.put(it) }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_ALARMS, array.toString())
      .apply()
  }
}
