/*
 * Widget receiver whose only own setting is fixing its family to BUDGET.
 */
package com.evlavio.ravand.widgets

class BudgetWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.BUDGET
}
