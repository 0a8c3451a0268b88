/*
 * Per-widget display choices, defaulting to automatic theme, comfortable density and standard
 * privacy.
 */
package com.evlavio.ravand.widgets

data class RavandWidgetAppearance(
    val themeMode: RavandWidgetThemeMode = RavandWidgetThemeMode.AUTOMATIC,
    val density: RavandWidgetDensity = RavandWidgetDensity.COMFORTABLE,
    val privacyMode: RavandWidgetPrivacyMode = RavandWidgetPrivacyMode.STANDARD
)
