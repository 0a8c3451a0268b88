/*
 * Widget receiver whose only own setting is fixing its family to CALENDAR.
 */
package com.evlavio.ravand.widgets

class CalendarWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.CALENDAR
}
