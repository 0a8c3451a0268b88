package com.evlavio.ravand.widgets

/**
 * Binds the water family to the shared base widget receiver.
 */
class WaterWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.WATER
}
