package com.evlavio.ravand.widgets

/**
 * Binds the weight family to the shared base widget receiver.
 */
class WeightWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.WEIGHT
}
