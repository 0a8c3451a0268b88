/*
 * Widget receiver whose only own setting is fixing its family to HABITS.
 */
package com.evlavio.ravand.widgets

class HabitsWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.HABITS
}
