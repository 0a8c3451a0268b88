package com.evlavio.ravand.widgets

import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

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
 * Trims first, then treats empty text and the literal string "null" as missing, so " x " gives "x"
 * and "null" gives the fallback.
 */
internal fun String?.orFallback(fallback: String): String = this?.trim()
    ?.takeIf { it.isNotEmpty() && it != "null" }
    ?: fallback

internal fun taskMeta(task: JSONObject): String {
    // scheduledAt wins over dueAt; with neither present the result is an empty string.
    val timeText = formatTime(task.optNullableString("scheduledAt") ?: task.optNullableString("dueAt"))
    return timeText
}

internal fun eventMeta(event: JSONObject): String {
    if (event.optBoolean("allDay")) return "تمام روز"
    return formatTime(event.optString("start"))
}

/**
 * A missing key, a JSON null and a blank value all come back as null.
 */
private fun JSONObject.optNullableString(key: String): String? = if (has(key) && !isNull(key)) {
    optString(key).takeIf { it.isNotBlank() }
} else {
    null
}

internal fun formatTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    return runCatching {
        LocalDateTime.parse(raw, DateTimeFormatter.ISO_DATE_TIME).format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrElse {
        // Unparsable timestamps fall back to the HH:mm part near their end
        raw.takeLast(8).take(5).takeIf { value -> value.contains(':') }.orEmpty()
    }
}

internal fun formatDuration(seconds: Int): String {
    // Negative input shows "00:00"; 125 gives "02:05". Minutes are not capped, so 3600 gives
    // "60:00".
    val safe = seconds.coerceAtLeast(0)
    val minutesPart = safe / 60
    val secondsPart = safe % 60
    return String.format(Locale.US, "%02d:%02d", minutesPart, secondsPart)
}

internal fun formatSleep(minutes: Int): String {
    val hours = minutes / 60
    val rest = minutes % 60
    return "$hours ساعت و $rest دقیقه"
}

/**
 * A missing score shows a dash instead of "null/10".
 */
internal fun scoreText(score: Int?): String = score?.let { "$it/10" } ?: "—"

internal fun oneDecimal(value: Double): String = String.format(Locale.US, "%.1f", value)
internal fun formatNumber(value: Int): String = NumberFormat.getNumberInstance(Locale("fa", "IR")).format(value)

/**
 * The sign is taken off first and placed before the scaled number, e.g. -1_500_000 gives "−1.5
 * میلیون".
 */
internal fun compactMoney(value: Int): String {
    val absolute = kotlin.math.abs(value)
    val sign = if (value < 0) "−" else ""
    return when {
        absolute >= 1_000_000_000 -> "$sign${oneDecimal(absolute / 1_000_000_000.0)} میلیارد"
        absolute >= 1_000_000 -> "$sign${oneDecimal(absolute / 1_000_000.0)} میلیون"
        // Thousands truncate rather than round: 2_999 gives 2 هزار.
        absolute >= 1_000 -> "$sign${formatNumber(absolute / 1_000)} هزار"
        else -> sign + formatNumber(absolute)
    }
}
