/*
 * Theme choice for a widget, later resolved to light or dark.
 */
package com.evlavio.ravand.widgets

enum class RavandWidgetThemeMode {
    AUTOMATIC,
    LIGHT,
    DARK;
}
