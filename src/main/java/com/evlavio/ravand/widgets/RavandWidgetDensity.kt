/*
 * Lists the two widget densities; the pin bridge falls back to COMFORTABLE.
 */
package com.evlavio.ravand.widgets

enum class RavandWidgetDensity { COMFORTABLE, COMPACT }
