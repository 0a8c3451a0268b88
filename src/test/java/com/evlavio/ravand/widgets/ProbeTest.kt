package com.evlavio.ravand.widgets

import com.evlavio.ravand.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        RavandWidgetStore(WidgetHost.context).saveSnapshot(WidgetHost.snapshot())
        for (f in RavandWidgetFamily.systemEntries) {
            val id = WidgetHost.place(f)
            WidgetHost.resize(id, 200, 150)
            println("$f: ${WidgetHost.text(id)} progress=${WidgetHost.progress(id)}")
        }
        val id = WidgetHost.place(RavandWidgetFamily.TASKS)
        WidgetHost.resize(id, 200, 150)
        WidgetHost.view(id).findViewById<android.view.View>(R.id.widget_action).performClick()
        val app = shadowOf(WidgetHost.context as android.app.Application)
        println("started: ${app.nextStartedActivity} ${app.nextStartedActivity}")
        val bg = WidgetHost.view(id).findViewById<android.view.View>(R.id.widget_root).background
        println("bg: $bg ${shadowOf(bg).createdFromResId}")
    }
}
