/*
 * Widget receiver whose only own setting is fixing its family to ALARMS.
 */
package com.evlavio.ravand.widgets

class AlarmsWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.ALARMS
}
