/*
 * Saves the setup chosen for a newly pinned widget, read from the intent's extras, under that
 * widget's id, then refreshes all widgets.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RavandWidgetPinReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the pin action is handled; any other broadcast reaching this receiver is ignored.
        if (intent.action != RavandWidgetBridge.ACTION_WIDGET_PINNED) return
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Without a valid widget id there is no key to store settings under, so nothing is saved.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return

        // Missing or unknown extras fall back to the family's defaults.
        val family = RavandWidgetFamily.fromId(intent.getStringExtra(RavandWidgetBridge.EXTRA_WIDGET_FAMILY))
        // A blank variant extra counts as missing, so "  " yields family.defaultVariant.
        val variantId = intent.getStringExtra(RavandWidgetBridge.EXTRA_WIDGET_VARIANT)
            ?.takeIf { it.isNotBlank() }
            ?: family.defaultVariant
        val appearance = RavandWidgetAppearance(
            themeMode = enumValue(intent.getStringExtra(RavandWidgetBridge.EXTRA_WIDGET_THEME), RavandWidgetThemeMode.AUTOMATIC),
            density = enumValue(intent.getStringExtra(RavandWidgetBridge.EXTRA_WIDGET_DENSITY), RavandWidgetDensity.COMFORTABLE),
            privacyMode = enumValue(intent.getStringExtra(RavandWidgetBridge.EXTRA_WIDGET_PRIVACY), family.defaultPrivacy),
        )
        RavandWidgetStore(context).saveConfiguration(appWidgetId, family, variantId, appearance)
        RavandWidgetUpdater.updateAll(context.applicationContext)
    }

    /**
     * Enum names are matched case-insensitively, so "discreet" gives DISCREET; null or unmatched
     * text returns fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String?, fallback: T): T =
        enumValues<T>().firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: fallback
}
