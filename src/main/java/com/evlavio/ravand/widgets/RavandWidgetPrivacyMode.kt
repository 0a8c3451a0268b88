/*
 * Privacy levels a widget may use; each family supplies a default.
 */
package com.evlavio.ravand.widgets

enum class RavandWidgetPrivacyMode { STANDARD, DISCREET }
