/*
 * Widget receiver whose only own setting is fixing its family to GOALS.
 */
package com.evlavio.ravand.widgets

class GoalsWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.GOALS
}
