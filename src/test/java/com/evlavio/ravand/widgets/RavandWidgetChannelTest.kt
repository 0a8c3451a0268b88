/*
 * Drives the widgets method channel through a DartSide launched with MainActivity, while
 * WidgetHost places, sizes and reads widgets on Robolectric's widget host. To see which widgets a
 * publish redraws, the test first changes their stored theme. A widget that is redrawn picks up
 * the dark surface, and one that is skipped keeps its old one. Taps on widget views produce
 * activity intents, which are fed into a new or running activity; that activity then calls Dart
 * and leaves pending values for Dart to consume. Pinning goes through the AppWidgetManager shadow,
 * and the test turns its pin support off and then on.
 */
package com.evlavio.ravand.widgets

import android.content.ComponentName
import android.view.View
import com.evlavio.ravand.DartSide
import com.evlavio.ravand.R
import com.evlavio.ravand.widgets.RavandWidgetFamily.BUDGET
import com.evlavio.ravand.widgets.RavandWidgetFamily.TASKS
import com.evlavio.ravand.widgets.RavandWidgetFamily.WATER
import com.evlavio.ravand.widgets.RavandWidgetFamily.WEIGHT
import com.evlavio.ravand.widgets.WidgetHost.context
import com.evlavio.ravand.widgets.WidgetHost.place
import com.evlavio.ravand.widgets.WidgetHost.resize
import com.evlavio.ravand.widgets.WidgetHost.snapshot
import com.evlavio.ravand.widgets.WidgetHost.surface
import com.evlavio.ravand.widgets.WidgetHost.text
import com.evlavio.ravand.widgets.WidgetHost.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** G1 to G3: the widgets channel from MainActivity, with the launcher played by Robolectric's widget host. */
@RunWith(RobolectricTestRunner::class)
class RavandWidgetChannelTest {
    private val channel = RavandWidgetBridge.CHANNEL_NAME
    /**
     * Default appearance apart from the dark theme, saved into storage to mark which widgets a
     * later publish redraws.
     */
    private val dark = RavandWidgetAppearance(themeMode = RavandWidgetThemeMode.DARK)

    /**
     * Publishes a snapshot JSON string and expects a success reply.
     */
    private fun DartSide.publish(json: String) = success(channel, "publishSnapshot", mapOf("snapshot" to json))

    @Test
    fun publishSnapshotRedrawsTheWidgetsWhoseDataChangedAndClearSnapshotRedrawsAll() {
        val dart = DartSide.launch()
        val water = place(WATER).also { resize(it, 200, 150) }
        val weight = place(WEIGHT).also { resize(it, 200, 150) }
        // Before any snapshot exists, a placed widget shows the same placeholder text that
        // clearSnapshot brings back at the end.
        assertTrue(text(water), text(water).contains("در حال آماده‌سازی داده‌ها"))

        // A blank string and a missing snapshot argument both fail with invalid_snapshot.
        assertEquals("invalid_snapshot", dart.call(channel, "publishSnapshot", mapOf("snapshot" to "  ")).errorCode)
        assertEquals("invalid_snapshot", dart.call(channel, "publishSnapshot", emptyMap<String, Any>()).errorCode)
        dart.publish(snapshot())
        assertTrue(text(water), text(water).contains("750 ml"))
        assertTrue(text(weight), text(weight).contains("72.4 کیلو"))

        // Both widgets turn dark in storage; only a redraw can show it.
        val store = RavandWidgetStore(context)
        store.saveConfiguration(water, WATER, WATER.defaultVariant, dark)
        store.saveConfiguration(weight, WEIGHT, WEIGHT.defaultVariant, dark)
        // Only the water section changes, so only the water widget is redrawn and turns dark;
        // weight keeps its light surface.
        val moreWater = snapshot { getJSONObject("water").put("amountMl", 900) }
        dart.publish(moreWater)
        assertTrue(text(water), text(water).contains("900 ml"))
        assertEquals(R.drawable.ravand_widget_water_surface_dark, surface(water))
        assertEquals("unchanged data is not redrawn", R.drawable.ravand_widget_weight_surface, surface(weight))

        // Publishing the same JSON again changes no section, so weight is still not redrawn.
        dart.publish(moreWater)
        assertEquals(R.drawable.ravand_widget_weight_surface, surface(weight))
        // Same data under a different user id: every widget is redrawn, so weight turns dark too.
        dart.publish(snapshot(user = "u2") { getJSONObject("water").put("amountMl", 900) })
        assertEquals("another user redraws all", R.drawable.ravand_widget_weight_surface_dark, surface(weight))

        // clearSnapshot removes the stored snapshot and redraws each widget back to the
        // placeholder.
        dart.success(channel, "clearSnapshot")
        assertNull(store.snapshot())
        for (id in listOf(water, weight)) assertTrue(text(id), text(id).contains("در حال آماده‌سازی داده‌ها"))
    }

    @Test
    fun aWidgetTapQueuesItsActionAndDestinationForDart() {
        // The snapshot is stored before the widget is placed, so the tasks card has data on its
        // first draw.
        RavandWidgetStore(context).saveSnapshot(snapshot())
        val tasks = place(TASKS).also { resize(it, 200, 150) }
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // Clicking the action button starts the app's activity; that intent launches the Dart
        // side, as a start from the widget.
        view(tasks).findViewById<View>(R.id.widget_action).performClick()
        val dart = DartSide.launch(app.nextStartedActivity)
        // On launch the activity calls Dart once for the action and once for the destination, in
        // that order.
        assertEquals(
            listOf("widgetActionChanged", "widgetDestinationChanged"),
            dart.callsToDart(channel).map { it.method },
        )
        // The pending action names the tapped item t3 from the test snapshot, the user, the widget
        // id and the family; each consume returns its value once and null afterwards.
        assertEquals(
            mapOf("type" to "toggle_task", "itemId" to "t3", "userId" to "u1", "widgetId" to tasks, "family" to "tasks"),
            dart.success(channel, "consumePendingAction"),
        )
        assertEquals("tasks", dart.success(channel, "consumePendingDestination"))
        assertNull(dart.success(channel, "consumePendingAction"))
        assertNull(dart.success(channel, "consumePendingDestination"))

        // A tap on the card while the app runs arrives through onNewIntent and only opens the family.
        view(tasks).findViewById<View>(R.id.widget_root).performClick()
        // The tap's intent reaches the already running activity through onNewIntent, which sends
        // Dart the family id as the argument.
        dart.controller.newIntent(app.nextStartedActivity)
        assertEquals("tasks", dart.callsToDart(channel).last().arguments)
        assertEquals("tasks", dart.success(channel, "consumePendingDestination"))
        // A tap on the card root sets no pending action.
        assertNull(dart.success(channel, "consumePendingAction"))
    }

    @Test
    fun pinWidgetStoresTheChosenVariantAndAppearanceThroughThePinCallback() {
        val dart = DartSide.launch()
        val host = shadowOf(WidgetHost.manager)
        // With pinning unsupported, canPinWidgets and pinWidget both answer false rather than an
        // error.
        host.setRequestPinAppWidgetSupported(false)
        assertEquals(false, dart.success(channel, "canPinWidgets"))
        assertEquals(false, dart.success(channel, "pinWidget", mapOf("familyId" to "budget")))

        host.setRequestPinAppWidgetSupported(true)
        assertEquals(true, dart.success(channel, "canPinWidgets"))
        // Family, variant, theme and density are given by their string ids, and privacy is left
        // out.
        val pinned = dart.success(
            channel,
            "pinWidget",
            mapOf("familyId" to "budget", "variantId" to "budget_categories", "themeMode" to "dark", "density" to "compact"),
        )
        assertEquals(true, pinned)
        dart.idle()
        // single() requires the host to hold exactly one budget widget after idle, the pinned one,
        // whose id keys the stored choices.
        val id = WidgetHost.manager.getAppWidgetIds(ComponentName(context, BudgetWidgetReceiver::class.java)).single()
        val store = RavandWidgetStore(context)
        assertEquals("budget_categories", store.variantFor(id, BUDGET))
        // No privacy was chosen, so the sensitive family stays discreet.
        assertEquals(
            RavandWidgetAppearance(RavandWidgetThemeMode.DARK, RavandWidgetDensity.COMPACT, RavandWidgetPrivacyMode.DISCREET),
            store.appearanceFor(id, BUDGET),
        )
    }
}
