/*
 * Widget receiver whose only own setting is fixing its family to NUTRITION.
 */
package com.evlavio.ravand.widgets

class NutritionWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.NUTRITION
}
