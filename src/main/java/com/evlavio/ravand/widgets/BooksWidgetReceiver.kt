/*
 * Widget receiver whose only own setting is fixing its family to BOOKS.
 */
package com.evlavio.ravand.widgets

class BooksWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.BOOKS
}
