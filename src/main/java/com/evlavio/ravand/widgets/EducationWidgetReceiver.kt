/*
 * Widget receiver whose only own setting is fixing its family to EDUCATION.
 */
package com.evlavio.ravand.widgets

class EducationWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.EDUCATION
}
