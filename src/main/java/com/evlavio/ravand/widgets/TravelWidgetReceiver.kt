package com.evlavio.ravand.widgets

/**
 * Binds the travel family to the shared base widget receiver.
 */
class TravelWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.TRAVEL
}
