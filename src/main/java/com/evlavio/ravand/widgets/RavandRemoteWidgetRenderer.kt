/*
 * Builds and pushes the RemoteViews for one widget instance. Each update reads a fresh snapshot
 * plus the instance's chosen variant and appearance from RavandWidgetStore, turns the widget's
 * reported minimum size into a WidgetSize, builds a presentation from family, variant, appearance,
 * snapshot and size, and hands all of these to RavandWidgetNativeViews to produce the views. Tasks
 * widgets additionally get their list data refreshed after the views are applied.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.content.Context

import com.evlavio.ravand.R

internal object RavandRemoteWidgetRenderer {
    fun update(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        family: RavandWidgetFamily,
        previousSnapshot: RavandWidgetSnapshot? = null,
        transitionFraction: Float = 1f,
        pulse: Float = 0f
    ) {
        val store = RavandWidgetStore(context)
        val snapshot = store.snapshot()
        val variant = store.variantFor(appWidgetId, family)
        val appearance = store.appearanceFor(appWidgetId, family)
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        // Launchers may not report sizes, so 150x110 dp is assumed; the floors of 96 and 72 dp
        // keep layout choices sane for tiny reports.
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150).coerceAtLeast(96)
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110).coerceAtLeast(72)
        val size = WidgetSize.from(width, height)
        val presentation = RavandWidgetPresentationFactory.create(
            family = family,
            variantId = variant,
            appearance = appearance,
            snapshot = snapshot,
            size = size
        )
        val views = RavandWidgetNativeViews.create(
            context = context,
            family = family,
            widgetId = appWidgetId,
            size = size,
            widthDp = width,
            appearance = appearance,
            presentation = presentation,
            snapshot = snapshot,
            variantId = variant
        )
        appWidgetManager.updateAppWidget(appWidgetId, views)
        // The tasks list is a collection view whose rows come from RavandTaskWidgetService;
        // updateAppWidget alone does not reload them, so its data is marked stale here after the
        // new views are set.
        if (family == RavandWidgetFamily.TASKS) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_tasks_list)
        }
    }

}
