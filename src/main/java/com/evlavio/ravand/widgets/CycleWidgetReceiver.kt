/*
 * Widget receiver whose only own setting is fixing its family to CYCLE.
 */
package com.evlavio.ravand.widgets

class CycleWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.CYCLE
}
