package com.evlavio.ravand.widgets

/**
 * Binds the tasks family to the shared base widget receiver.
 */
class TasksWidgetReceiver : BaseRavandWidgetReceiver() {
    override val family = RavandWidgetFamily.TASKS
}
