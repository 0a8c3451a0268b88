package com.evlavio.ravand.widgets

/**
 * Binds the wellbeing family to the shared base widget receiver.
 */
class WellbeingWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.WELLBEING
}
