/*
 * Turns raw widget data into display text: it maps families to section keys, pulls times out of
 * task and event JSON, and formats durations, sleep, scores and money. Missing or blank values
 * become an empty string, a dash or a caller's fallback rather than an exception.
 */
package com.evlavio.ravand.widgets

import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * The when is exhaustive over the listed families, so adding a family value without a branch here
 * fails to compile.
 */
internal fun RavandWidgetFamily.sectionName(): String = when (this) {
    RavandWidgetFamily.TODAY -> "today"
    RavandWidgetFamily.TASKS -> "tasks"
    RavandWidgetFamily.HABITS -> "habits"
    RavandWidgetFamily.CALENDAR -> "calendar"
    RavandWidgetFamily.FOCUS -> "focus"
    RavandWidgetFamily.GOALS -> "goals"
    RavandWidgetFamily.NOTES -> "notes"
    RavandWidgetFamily.WATER -> "water"
    RavandWidgetFamily.FITNESS -> "fitness"
    RavandWidgetFamily.WEIGHT -> "weight"
    RavandWidgetFamily.NUTRITION -> "nutrition"
    RavandWidgetFamily.MEDICATIONS -> "medications"
    RavandWidgetFamily.CYCLE -> "cycle"
    RavandWidgetFamily.WELLBEING -> "wellbeing"
    RavandWidgetFamily.EDUCATION -> "education"
    RavandWidgetFamily.BOOKS -> "books"
    RavandWidgetFamily.TRAVEL -> "travel"
    RavandWidgetFamily.BUDGET -> "budget"
    RavandWidgetFamily.ALARMS -> "alarms"
}

/**
 * A literal "null" string, which can come from serialized JSON, counts as missing just like null
 * or whitespace.
 */
internal fun String?.orFallback(fallback: String): String = this?.trim()
    ?.takeIf { it.isNotEmpty() && it != "null" }
    ?: fallback

/**
 * scheduledAt takes priority over dueAt; with neither present the result is an empty string.
 */
internal fun JSONObject.taskMeta(): String {
    return (optNullableString("scheduledAt") ?: optNullableString("dueAt")).formatTime()
}

internal fun JSONObject.eventMeta(): String {
    if (optBoolean("allDay")) return "تمام روز"
    return optString("start").formatTime()
}

/**
 * Gives null for an absent key, a JSON null or a blank value, so the elvis chain in taskMeta can
 * move on to the next key.
 */
private fun JSONObject.optNullableString(key: String): String? = if (has(key) && !isNull(key)) {
    optString(key).takeIf { it.isNotBlank() }
} else {
    null
}

/**
 * Any offset in the input is parsed but ignored, so the result is the stored wall-clock time, not
 * a time converted to the device zone.
 */
internal fun String?.formatTime(): String {
    if (isNullOrBlank()) return ""
    return runCatching {
        LocalDateTime.parse(this, DateTimeFormatter.ISO_DATE_TIME).format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrElse {
        // Unparsable timestamps fall back to the HH:mm part near their end
        takeLast(8).take(5).takeIf { value -> value.contains(':') }.orEmpty()
    }
}

/**
 * Negative input shows as "00:00"; minutes are not wrapped into hours, so 3725 seconds gives
 * "62:05".
 */
internal fun formatDuration(seconds: Int): String {
    val safe = seconds.coerceAtLeast(0)
    val minutesPart = safe / 60
    val secondsPart = safe % 60
    return String.format(Locale.US, "%02d:%02d", minutesPart, secondsPart)
}

/**
 * Takes a count of minutes, for example 135 gives "2 ساعت و 15 دقیقه".
 */
internal fun Int.formatSleep(): String {
    val hours = this / 60
    val rest = this % 60
    return "$hours ساعت و $rest دقیقه"
}

/**
 * Null score renders as a dash; 7 renders as "7/10".
 */
internal fun Int?.scoreText(): String = this?.let { "$it/10" } ?: "—"

internal fun Double.oneDecimal(): String = String.format(Locale.US, "%.1f", this)
internal fun Int.formatNumber(): String = NumberFormat.getNumberInstance(Locale("fa", "IR")).format(this)

/**
 * The sign is prepended separately so every branch formats only the absolute value.
 */
internal fun Int.compactMoney(): String {
    val absolute = kotlin.math.abs(this)
    val sign = if (this < 0) "−" else ""
    return when {
        absolute >= 1_000_000_000 -> "$sign${(absolute / 1_000_000_000.0).oneDecimal()} میلیارد"
        absolute >= 1_000_000 -> "$sign${(absolute / 1_000_000.0).oneDecimal()} میلیون"
        // Integer division truncates thousands, so 12_999 shows as 12 هزار, in Persian digits,
        // while the million and billion branches keep one decimal in Latin digits, for example
        // 2_500_000 gives "2.5 میلیون".
        absolute >= 1_000 -> "$sign${(absolute / 1_000).formatNumber()} هزار"
        else -> sign + absolute.formatNumber()
    }
}
