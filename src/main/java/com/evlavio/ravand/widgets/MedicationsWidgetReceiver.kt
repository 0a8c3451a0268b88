/*
 * Widget receiver whose only own setting is fixing its family to MEDICATIONS.
 */
package com.evlavio.ravand.widgets

class MedicationsWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.MEDICATIONS
}
