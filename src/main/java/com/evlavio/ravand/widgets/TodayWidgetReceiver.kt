package com.evlavio.ravand.widgets

/**
 * Binds the today family to the shared base widget receiver.
 */
class TodayWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.TODAY
}
