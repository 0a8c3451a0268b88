/*
 * Wraps the decoded widget payload, with accessors that fall back to blanks, nulls, false or empty
 * objects instead of throwing.
 */
package com.evlavio.ravand.widgets

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import org.json.JSONObject

/**
 * Typed, permissive view over the widget payload. Optional sections may be absent.
 * A family whose feature is not enabled is reported as unavailable.
 */
class RavandWidgetSnapshot(private val root: JSONObject) {
    val userId: String get() = root.optString("userId")
    /**
     * Recomputed on every read; an absent or non-ISO-8601 instant gives null.
     */
    val generatedAtMillis: Long? get() = runCatching { Instant.parse(root.optString("generatedAt")).toEpochMilli() }.getOrNull()

    /**
     * The today section's date is parsed as an ISO date-time and compared with the current local date.
     */
    val isForToday: Boolean get() {
        val raw = section("today").optString("date")
        if (raw.isBlank()) return false
        return runCatching {
            // A date-only string with no time part fails this parse and reports false.
            LocalDateTime.parse(raw, DateTimeFormatter.ISO_DATE_TIME).toLocalDate() == LocalDate.now()
        }.getOrDefault(false)
    }

    val enabledFeatures: Set<String> by lazy { root.optJSONArray("enabledFeatures").toStringSet() }
    /**
     * Families without a featureId are always available.
     */
    fun isAvailable(family: RavandWidgetFamily): Boolean =
        family.featureId == null || enabledFeatures.contains(family.featureId)

    private val sections: JSONObject get() = root.optJSONObject("sections") ?: JSONObject()
    /**
     * An explicit JSON null counts as absent, matching section(), which returns an empty object
     * for it.
     */
    fun hasSection(name: String): Boolean = sections.has(name) && !sections.isNull(name)
    fun section(name: String): JSONObject = sections.optJSONObject(name) ?: JSONObject()
}
