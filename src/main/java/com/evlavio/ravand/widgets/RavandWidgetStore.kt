/*
 * Persists the latest encoded widget snapshot and each widget's configuration in one private
 * SharedPreferences file, with per-widget settings under prefix-plus-id keys. The pin receiver
 * writes a configuration, readers resolve variant and appearance with defaults for anything
 * missing, and removeWidget deletes the same keys. All writes use apply(), so they are queued
 * asynchronously rather than committed before the method returns.
 */
package com.evlavio.ravand.widgets

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class RavandWidgetStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** Returns the previous encoded snapshot. */
    fun saveSnapshot(encodedSnapshot: String): String? =
        preferences.getString(KEY_SNAPSHOT, null).also {
            // The old value is read before this write is queued, so the result is the snapshot
            // being replaced, or null on the first save.
            preferences.edit().putString(KEY_SNAPSHOT, encodedSnapshot).apply()
        }

    fun clearSnapshot() {
        preferences.edit().remove(KEY_SNAPSHOT).apply()
    }

    fun snapshot(): RavandWidgetSnapshot? {
        val raw = preferences.getString(KEY_SNAPSHOT, null) ?: return null
        // Stored text that is not valid JSON yields null, the same as having no snapshot.
        return runCatching { RavandWidgetSnapshot(JSONObject(raw)) }.getOrNull()
    }

    fun saveConfiguration(
        appWidgetId: Int,
        family: RavandWidgetFamily,
        variantId: String,
        appearance: RavandWidgetAppearance,
    ) {
        // For widget id 7 this writes family_7, variant_7, theme_7, density_7 and privacy_7 in a
        // single edit, with enums stored by name.
        preferences.edit()
            .putString("$KEY_FAMILY_PREFIX$appWidgetId", family.id)
            .putString("$KEY_VARIANT_PREFIX$appWidgetId", variantId)
            .putString("$KEY_THEME_PREFIX$appWidgetId", appearance.themeMode.name)
            .putString("$KEY_DENSITY_PREFIX$appWidgetId", appearance.density.name)
            .putString("$KEY_PRIVACY_PREFIX$appWidgetId", appearance.privacyMode.name)
            .apply()
    }

    /**
     * A blank stored variant is treated as unset, as in the pin receiver.
     */
    fun variantFor(appWidgetId: Int, family: RavandWidgetFamily): String =
        preferences.getString("$KEY_VARIANT_PREFIX$appWidgetId", null)
            ?.takeIf { it.isNotBlank() }
            ?: family.defaultVariant

    /**
     * Missing or unknown stored values fall back to the defaults; privacy falls back to the family's default.
     */
    fun appearanceFor(appWidgetId: Int, family: RavandWidgetFamily): RavandWidgetAppearance {
        val theme = enumOrDefault(
            preferences.getString("$KEY_THEME_PREFIX$appWidgetId", null),
            RavandWidgetThemeMode.AUTOMATIC,
        )
        val density = enumOrDefault(
            preferences.getString("$KEY_DENSITY_PREFIX$appWidgetId", null),
            RavandWidgetDensity.COMFORTABLE,
        )
        val privacy = enumOrDefault(
            preferences.getString("$KEY_PRIVACY_PREFIX$appWidgetId", null),
            family.defaultPrivacy,
        )
        return RavandWidgetAppearance(theme, density, privacy)
    }

    /**
     * Removes the five keys saveConfiguration writes; the shared snapshot is left in place.
     */
    fun removeWidget(appWidgetId: Int) {
        preferences.edit()
            .remove("$KEY_FAMILY_PREFIX$appWidgetId")
            .remove("$KEY_VARIANT_PREFIX$appWidgetId")
            .remove("$KEY_THEME_PREFIX$appWidgetId")
            .remove("$KEY_DENSITY_PREFIX$appWidgetId")
            .remove("$KEY_PRIVACY_PREFIX$appWidgetId")
            .apply()
    }

    private inline fun <reified T : Enum<T>> enumOrDefault(raw: String?, fallback: T): T =
        enumValues<T>().firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: fallback

    companion object {
        private const val PREFERENCES_NAME = "ravand_home_widgets"
        private const val KEY_SNAPSHOT = "snapshot_v1"
        private const val KEY_FAMILY_PREFIX = "family_"
        private const val KEY_VARIANT_PREFIX = "variant_"
        private const val KEY_THEME_PREFIX = "theme_"
        private const val KEY_DENSITY_PREFIX = "density_"
        private const val KEY_PRIVACY_PREFIX = "privacy_"
    }
}
