/*
 * Widget receiver whose only own setting is fixing its family to NOTES.
 */
package com.evlavio.ravand.widgets

class NotesWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.NOTES
}
