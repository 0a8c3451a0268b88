/*
 * Widget receiver whose only own setting is fixing its family to FOCUS.
 */
package com.evlavio.ravand.widgets

class FocusWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.FOCUS
}
