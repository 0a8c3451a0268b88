/*
 * Redraws placed home-screen widgets through RavandRemoteWidgetRenderer. updateAll redraws every
 * family in RavandWidgetFamily.systemEntries. updateAllAnimated compares a previous snapshot's
 * JSON with the stored snapshot and redraws only the families whose data changed. It redraws all
 * of them when either snapshot is missing or unparseable, or when the two belong to different
 * users.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import org.json.JSONObject

internal object RavandWidgetUpdater {
    fun updateAll(context: Context) {
        update(context, RavandWidgetFamily.systemEntries.toSet())
    }

    fun updateAllAnimated(context: Context, previousSnapshotJson: String?) {
        val previous = previousSnapshotJson?.let {
            runCatching { RavandWidgetSnapshot(JSONObject(it)) }.getOrNull()
        }
        val current = RavandWidgetStore(context).snapshot()
        if (previous == null || current == null || previous.userId != current.userId) {
            updateAll(context)
            return
        }
        // A family is redrawn when the day flag, its availability or its section changed. Sections
        // are compared as serialized JSON text.
        update(
            context,
            RavandWidgetFamily.systemEntries.filterTo(mutableSetOf()) { family ->
                previous.isForToday != current.isForToday ||
                    previous.isAvailable(family) != current.isAvailable(family) ||
                    previous.section(family.id).toString() !=
                    current.section(family.id).toString()
            },
        )
    }

    private fun update(context: Context, families: Set<RavandWidgetFamily>) {
        val manager = AppWidgetManager.getInstance(context)
        // A family with no placed widgets has no ids, so nothing is rendered for it.
        families.forEach { family ->
            manager.getAppWidgetIds(ComponentName(context, receiverClass(family)))
                .forEach { id ->
                    RavandRemoteWidgetRenderer.update(context, manager, id, family)
                }
        }
    }
}
