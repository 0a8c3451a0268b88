package com.evlavio.ravand.widgets

/**
 * Widget receiver whose only own setting is fixing its family to FITNESS.
 */
class FitnessWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.FITNESS
}
