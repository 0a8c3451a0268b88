/*
 * Supplies list rows for the tasks widget and a shared helper that turns a task's time into an
 * HH:mm label. The service reads the widget id from the launching intent, falling back to
 * INVALID_APPWIDGET_ID, and builds a TaskFactory for it.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

/** Serves the tasks widget's list rows: one TaskFactory for the widget named in the intent. */
class RavandTaskWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = TaskFactory(
        applicationContext,
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID),
    )
}

/**
 * Prefers scheduledAt over dueAt; org.json gives an empty string for absent keys, and "null"
 * strings are skipped. A plain local timestamp is formatted directly, while one carrying an offset
 * is converted to the device zone first; null means no time or unparsable input.
 */
internal fun timeLabel(item: JSONObject): String? {
    val raw = item.optString("scheduledAt").takeUnless { it.isBlank() || it == "null" }
        ?: item.optString("dueAt").takeUnless { it.isBlank() || it == "null" }
        ?: return null

    return runCatching {
        LocalDateTime.parse(raw).format(DateTimeFormatter.ofPattern("HH:mm"))
    }.recoverCatching {
        OffsetDateTime.parse(raw)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrNull()
}
