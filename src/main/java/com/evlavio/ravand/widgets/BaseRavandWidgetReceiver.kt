package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * The provider every family receiver extends: each placed widget is drawn by
 * RavandRemoteWidgetRenderer from the stored snapshot and that widget's own configuration.
 */
abstract class BaseRavandWidgetReceiver : AppWidgetProvider() {
    abstract val family: RavandWidgetFamily

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id ->
            RavandRemoteWidgetRenderer.update(context, appWidgetManager, id, family)
        }
    }

    /**
     * A resize changes the reported size, and with it the layout tier, so the widget is redrawn.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        RavandRemoteWidgetRenderer.update(context, appWidgetManager, appWidgetId, family)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val store = RavandWidgetStore(context)
        appWidgetIds.forEach(store::removeWidget)
    }
}
