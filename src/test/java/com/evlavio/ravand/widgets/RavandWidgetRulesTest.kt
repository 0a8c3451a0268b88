/*
 * Checks the rules beneath the widget code directly, mostly by building presentations with
 * RavandWidgetPresentationFactory instead of drawing widgets. present fixes compact density and
 * the default variant and lets each test choose privacy and size. It turns a JSON string into a
 * RavandWidgetSnapshot or passes null when there is no snapshot. The other tests drive
 * RavandWidgetUpdater, the task comparators, RavandWidgetPinReceiver and the JSON readers and
 * formatters, reading results back from RavandWidgetStore or the placed widgets.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import com.evlavio.ravand.R
import com.evlavio.ravand.widgets.RavandWidgetFamily.BUDGET
import com.evlavio.ravand.widgets.RavandWidgetFamily.CYCLE
import com.evlavio.ravand.widgets.RavandWidgetFamily.MEDICATIONS
import com.evlavio.ravand.widgets.RavandWidgetFamily.TASKS
import com.evlavio.ravand.widgets.RavandWidgetFamily.WATER
import com.evlavio.ravand.widgets.RavandWidgetFamily.WEIGHT
import com.evlavio.ravand.widgets.RavandWidgetPrivacyMode.DISCREET
import com.evlavio.ravand.widgets.RavandWidgetPrivacyMode.STANDARD
import com.evlavio.ravand.widgets.WidgetHost.context
import com.evlavio.ravand.widgets.WidgetHost.place
import com.evlavio.ravand.widgets.WidgetHost.snapshot
import com.evlavio.ravand.widgets.WidgetHost.surface
import com.evlavio.ravand.widgets.WidgetHost.today
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the widget jobs rest on: states, privacy, change detection, task order, pin defaults, readers. */
@RunWith(RobolectricTestRunner::class)
class RavandWidgetRulesTest {
    private val store = RavandWidgetStore(context)
    /**
     * Edit for snapshot(edit = ...) that moves the snapshot's today date one day back.
     */
    private val yesterday: JSONObject.() -> Unit = {
        put("today", JSONObject().put("date", LocalDateTime.now().minusDays(1).toString()))
    }

    /**
     * Defaults to standard privacy and the large size; a null json gives the factory no snapshot
     * at all.
     */
    private fun present(
        family: RavandWidgetFamily,
        json: String?,
        privacy: RavandWidgetPrivacyMode = STANDARD,
        size: WidgetSize = WidgetSize.LARGE,
    ) = RavandWidgetPresentationFactory.create(
        family,
        family.defaultVariant,
        RavandWidgetAppearance(density = RavandWidgetDensity.COMPACT, privacyMode = privacy),
        json?.let { RavandWidgetSnapshot(JSONObject(it)) },
        size,
    )

    /**
     * Keeps all data but enables no feature.
     */
    private fun withoutFeatures(json: String) = JSONObject(json).put("enabledFeatures", JSONArray()).toString()

    @Test
    fun cardStatesAreCheckedInOrder() {
        // With no snapshot the placeholder title comes before any other check.
        assertEquals("در حال آماده‌سازی داده‌ها", present(BUDGET, null).title)
        // Disabled features are reported even when the data is also a day old, so that check
        // precedes the date check.
        assertEquals("این بخش در روند غیرفعال است", present(BUDGET, withoutFeatures(snapshot(edit = yesterday))).title)
        // A day-old snapshot with the feature on gives the refreshing title instead of data.
        assertEquals("اطلاعات امروز در حال تازه‌شدن است", present(BUDGET, snapshot(edit = yesterday)).title)
        // A missing section and a section with dataReady false share the syncing title.
        assertEquals("در حال همگام‌سازی", present(BUDGET, snapshot { remove("budget") }).title)
        assertEquals("در حال همگام‌سازی", present(BUDGET, snapshot { getJSONObject("budget").put("dataReady", false) }).title)
        // With dataReady true the data comes through, and the metric is the formatted budget
        // amount.
        assertEquals("3.5 میلیون مانده", present(BUDGET, snapshot { getJSONObject("budget").put("dataReady", true) }).metric)
        // Denied access with premiumLocked set gives the premium title.
        val locked = snapshot { getJSONObject("budget").put("accessStatus", "denied").put("premiumLocked", true) }
        assertEquals("با روند پریمیوم", present(BUDGET, locked).title)
        // With no accessStatus at all, the card shows that access is still being checked.
        assertEquals("در حال بررسی دسترسی", present(BUDGET, snapshot { getJSONObject("budget").remove("accessStatus") }).title)
    }

    @Test
    fun discreetPrivacyKeepsSensitiveDetailsOffTheCard() {
        val json = snapshot()
        // In discreet mode medications hide the metric detail and progress, and every row becomes
        // the same generic dose text; standard mode lists each dose with a taken or open mark and
        // its time.
        val medications = present(MEDICATIONS, json, DISCREET)
        assertEquals(listOf("برنامهٔ امروز", "جزئیات خصوصی مخفی است", null), listOf(medications.metric, medications.meta, medications.progress))
        assertEquals(listOf("دوز زمان‌بندی‌شده", "دوز زمان‌بندی‌شده"), medications.rows)
        assertEquals(listOf("✓ آموکسی · 08:00", "○ ویتامین · 20:00"), present(MEDICATIONS, json).rows)

        // No digit may appear in any text the discreet budget card exposes to accessibility.
        assertFalse(present(BUDGET, json, DISCREET).accessibilityText().any(Char::isDigit))
        // Amounts may be written in Persian digits, so ۸۰۰ is mapped to 800 before the comparison.
        assertEquals(listOf("خوراک · 800 هزار"), present(BUDGET, json).rows.map { it.replace("۸۰۰", "800") })

        // The cycle card shows details only at a larger size in standard privacy.
        assertEquals("وضعیت امروز", present(CYCLE, json, DISCREET).title)
        assertEquals("وضعیت امروز", present(CYCLE, json, STANDARD, WidgetSize.COMPACT).title)
        assertEquals("روز 2 پریود", present(CYCLE, json).metric)

        // One alarm marked private hides its label even in standard privacy.
        val alarms = JSONObject(json).apply {
            getJSONArray("enabledFeatures").put("alarms")
            getJSONObject("sections").put("alarms", JSONObject().put("activeCount", 1).put("next",
                JSONObject().put("at", today("06:30:00")).put("label", "باشگاه").put("privacyMode", "Private")))
        }
        // With that flag the meta line is the generic alarm text, not the alarm's own label.
        assertEquals("06:30 آلارم روند", present(RavandWidgetFamily.ALARMS, alarms.toString()).let { "${it.title} ${it.meta}" })
        // Removing privacyMode lets the alarm's label show as the meta line.
        alarms.getJSONObject("sections").getJSONObject("alarms").getJSONObject("next").remove("privacyMode")
        assertEquals("باشگاه", present(RavandWidgetFamily.ALARMS, alarms.toString()).meta)
    }

    @Test
    fun aNewDayRedrawsEveryFamilyAndAvailabilityChangesRedrawTheirFamily() {
        val water = place(WATER)
        val weight = place(WEIGHT)
        // Changes only the stored theme, so a surface shows the new theme only if its widget is
        // redrawn.
        fun theme(mode: RavandWidgetThemeMode) = listOf(water to WATER, weight to WEIGHT).forEach { (id, family) ->
            store.saveConfiguration(id, family, family.defaultVariant, RavandWidgetAppearance(themeMode = mode))
        }
        store.saveSnapshot(snapshot())
        theme(RavandWidgetThemeMode.DARK)
        // The stored snapshot is today's and this one is a day older; the date change redraws
        // every family, so both turn dark.
        RavandWidgetUpdater.updateAllAnimated(context, snapshot(edit = yesterday))
        assertEquals(listOf(R.drawable.ravand_widget_water_surface_dark, R.drawable.ravand_widget_weight_surface_dark), listOf(surface(water), surface(weight)))

        theme(RavandWidgetThemeMode.LIGHT)
        // Back to light storage, with only water enabled: weight's availability changes, so weight
        // alone is redrawn light and water keeps its dark surface.
        val weightOff = JSONObject(snapshot()).put("enabledFeatures", JSONArray(listOf("water"))).toString()
        RavandWidgetUpdater.updateAllAnimated(context, weightOff)
        assertEquals(listOf(R.drawable.ravand_widget_water_surface_dark, R.drawable.ravand_widget_weight_surface), listOf(surface(water), surface(weight)))
    }

    @Test
    fun tasksSortOpenFirstThenByTimeWithUntimedLast() {
        // scheduledAt and dueAt are written as JSON null when not given.
        fun task(id: String, done: Boolean, scheduled: String?, due: String? = null) = JSONObject().put("id", id)
            .put("completed", done).put("scheduledAt", scheduled ?: JSONObject.NULL).put("dueAt", due ?: JSONObject.NULL)
        val tasks = listOf(
            task("a", true, today("07:00:00")),
            task("b", false, null),
            task("c", false, today("09:15:00")),
            task("d", false, today("08:00:00")),
            JSONObject().put("id", "e").put("completed", true),
            task("f", false, "null", today("06:00:00")),
        )
        // Open tasks come first, f, d, c by time, then untimed b; among done tasks a at 07:00
        // precedes e, which has no time fields at all.
        assertEquals(listOf("f", "d", "c", "b", "a", "e"), tasks.sortedWith(TaskTimeComparator(CompletedComparator())).map { it.getString("id") })
    }

    @Test
    fun thePinCallbackFallsBackToTheFamilyDefaults() {
        // Sends the intent straight to a new receiver; a null id leaves the id extra out.
        fun pin(id: Int?, action: String = RavandWidgetBridge.ACTION_WIDGET_PINNED, vararg extras: Pair<String, String>) {
            val intent = Intent(action).apply {
                id?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
                extras.forEach { (key, value) -> putExtra(key, value) }
            }
            RavandWidgetPinReceiver().onReceive(context, intent)
        }
        // A family the launcher doesn't offer, a blank variant and unknown privacy fall back; theme ignores case.
        pin(7, extras = arrayOf(
            RavandWidgetBridge.EXTRA_WIDGET_FAMILY to "today",
            RavandWidgetBridge.EXTRA_WIDGET_VARIANT to " ",
            RavandWidgetBridge.EXTRA_WIDGET_THEME to "Dark",
            RavandWidgetBridge.EXTRA_WIDGET_PRIVACY to "secret",
        ))
        // today falls back to tasks and its tasks_list variant; the blank variant and unknown
        // privacy keep the defaults, so only the dark theme differs from the default appearance.
        assertEquals("tasks_list", store.variantFor(7, TASKS))
        assertEquals(RavandWidgetAppearance(themeMode = RavandWidgetThemeMode.DARK), store.appearanceFor(7, TASKS))

        val water = arrayOf(RavandWidgetBridge.EXTRA_WIDGET_FAMILY to "water", RavandWidgetBridge.EXTRA_WIDGET_VARIANT to "water_progress")
        // An intent with another action is ignored, so widget 8 still reports water_daily.
        pin(8, "com.evlavio.ravand.OTHER", *water)
        pin(null, extras = water)
        assertEquals("water_daily", store.variantFor(8, WATER))
        // Without an id extra, the lookup for INVALID_APPWIDGET_ID still gives the default water
        // variant.
        assertEquals("water_daily", store.variantFor(AppWidgetManager.INVALID_APPWIDGET_ID, WATER))
    }

    @Test
    fun readersClampOrDropBadValuesAndFormattersKeepTheirForm() {
        val json = JSONObject("""{"rate":1.4,"negative":-2,"text":"x","empty":null,"count":3}""")
        // optRate clamps 1.4 down to 1 and -2 up to 0; a string or a missing key gives 0.
        assertEquals(listOf(1f, 0f, 0f, 0f), listOf("rate", "negative", "text", "missing").map { optRate(json, it) })
        // The nullable readers give null for JSON null, text or a missing key, and the number
        // otherwise, with 3 read as 3.0 by the double reader.
        assertEquals(listOf(null, null, 3.0), listOf("empty", "text", "count").map { optNullableDouble(json, it) })
        assertEquals(listOf(null, null, 3), listOf("empty", "missing", "count").map { optNullableInt(json, it) })
        // compactMoney keeps the sign as a minus character and uses one decimal: -1,500,000
        // becomes 1.5 and 2,000,000,000 becomes 2.0, each followed by its unit word.
        assertEquals(listOf("−1.5 میلیون", "2.0 میلیارد"), listOf(-1_500_000, 2_000_000_000).map { it.compactMoney() })
        // formatTime keeps the first hours and minutes it finds and drops seconds, so "at
        // 12:34:56" gives 12:34, and null gives an empty string.
        assertEquals(listOf("08:30", "", "12:34"), listOf("2024-01-01T08:30:00", null, "at 12:34:56").map { it.formatTime() })
    }
}
