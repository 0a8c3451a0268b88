/*
 * Places every system widget family on the Robolectric host and checks what its views show at
 * several sizes, themes and privacy modes, all drawn from the shared WidgetHost.snapshot data. The
 * main test works through each placed widget in turn. It reconfigures and resizes the widget and
 * compares the card with the cards and discreet tables, then swaps in not-ready and
 * feature-disabled snapshots and redraws everything. The other tests check three things: which
 * entries a delete broadcast drops from RavandWidgetStore, the rows RavandTaskWidgetService builds
 * for the tasks list, and the bitmap size RavandWidgetArtwork renders. The shared store holds each
 * configuration, and that configuration is what the next resize or redraw draws.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.evlavio.ravand.R
import com.evlavio.ravand.widgets.RavandWidgetFamily.BUDGET
import com.evlavio.ravand.widgets.RavandWidgetFamily.CYCLE
import com.evlavio.ravand.widgets.RavandWidgetFamily.FITNESS
import com.evlavio.ravand.widgets.RavandWidgetFamily.FOCUS
import com.evlavio.ravand.widgets.RavandWidgetFamily.MEDICATIONS
import com.evlavio.ravand.widgets.RavandWidgetFamily.TASKS
import com.evlavio.ravand.widgets.RavandWidgetFamily.TRAVEL
import com.evlavio.ravand.widgets.RavandWidgetFamily.WATER
import com.evlavio.ravand.widgets.RavandWidgetFamily.WEIGHT
import com.evlavio.ravand.widgets.RavandWidgetFamily.WELLBEING
import com.evlavio.ravand.widgets.WidgetHost.context
import com.evlavio.ravand.widgets.WidgetHost.place
import com.evlavio.ravand.widgets.WidgetHost.progress
import com.evlavio.ravand.widgets.WidgetHost.redraw
import com.evlavio.ravand.widgets.WidgetHost.resize
import com.evlavio.ravand.widgets.WidgetHost.snapshot
import com.evlavio.ravand.widgets.WidgetHost.surface
import com.evlavio.ravand.widgets.WidgetHost.text
import com.evlavio.ravand.widgets.WidgetHost.visible
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** G4 to G6: each family's card on the widget host, the tasks list rows and the card artwork. */
@RunWith(RobolectricTestRunner::class)
class RavandWidgetFamiliesTest {
    private val store = RavandWidgetStore(context)

    /** What each card says at medium size, light and standard privacy: text, progress bar. */
    private val cards = mapOf(
        TASKS to ("تماس با مادر، 1 از 3 انجام شده، 2 مانده" to null),
        FOCUS to ("10:00، دور 2 از 4" to null),
        WATER to ("750 ml، هدف روز: 2000 ml، آب امروز، 3 نوبت ثبت امروز" to null),
        FITNESS to ("مسافت · 2.3 کیلومتر" to 75),
        WEIGHT to ("72.4 کیلو، آخرین ثبت وزن، امروز، BMI  23.1، هفته · -0.4 کیلو" to null),
        MEDICATIONS to ("1 از 2، مصرف‌شدهٔ امروز، امروز، ✓  آموکسی  ·  08:00" to 50),
        CYCLE to ("روز 2 پریود، براساس ثبت‌های امروز، امروز، خونریزی · کم، درد · کم، حال · آرام" to null),
        WELLBEING to ("حال امروز ثبت شد، یک نگاه کوتاه به وضعیت امروز، امروز، انرژی 4/5، حال 3/5، خواب 7س 15د" to 100),
        TRAVEL to ("شیراز" to 50),
        BUDGET to ("3.5 میلیون تومان، مانده از 5.0 میلیون تومان، این ماه، خوراک · " to 30),
    )

    /** What discreet privacy must keep off the home screen, and what it shows instead. */
    private val discreet = mapOf(
        MEDICATIONS to ("آموکسی" to "برنامهٔ دارو، جزئیات برای حفظ حریم خصوصی مخفی است"),
        CYCLE to ("پریود، روز" to "وضعیت امروز، جزئیات برای حفظ حریم خصوصی مخفی است"),
        BUDGET to ("میلیون" to "بودجه ماه، نمای خصوصی، این ماه، جزئیات مالی روی صفحه اصلی مخفی است"),
    )
    /**
     * Families whose card has detail rows: medium size shows row 1 but not row 3, and the smallest
     * size hides row 1.
     */
    private val rowFamilies = setOf(FITNESS, WEIGHT, MEDICATIONS, CYCLE, WELLBEING, TRAVEL, BUDGET)
    /**
     * The row families expected to show a third row at the large size; the rest stop at two.
     */
    private val threeRows = setOf(FITNESS, WEIGHT, CYCLE, WELLBEING)

    /**
     * Keeps the family's default variant, so only the appearance changes between checks.
     */
    private fun configure(id: Int, family: RavandWidgetFamily, appearance: RavandWidgetAppearance) =
        store.saveConfiguration(id, family, family.defaultVariant, appearance)

    @Test
    fun eachFamilyDrawsItsDataStatesSizesThemesAndPrivacy() {
        store.saveSnapshot(snapshot())
        val standard = RavandWidgetAppearance(privacyMode = RavandWidgetPrivacyMode.STANDARD)
        // place returns the widget id, and each id is keyed by its family so every loop step
        // reconfigures its own widget.
        val placed = RavandWidgetFamily.systemEntries.associateWith { family ->
            place(family).also { configure(it, family, standard) }
        }
        // The expected table must cover exactly the system families, so a family without a cards
        // entry fails here.
        assertEquals(cards.keys, placed.keys)
        for ((family, id) in placed) {
            val (words, bar) = cards.getValue(family)
            // 200 by 150 dp is the medium size the cards table describes.
            resize(id, 200, 150)
            // Each card starts with the family title and contains its expected words, and the bar
            // must match the table's value or be absent where that value is null.
            assertTrue("$family: ${text(id)}", text(id).startsWith(family.title) && text(id).contains(words))
            assertEquals("$family bar", bar, progress(id))
            // The surface drawable is found by the name ravand_widget_<family id>_surface, so
            // every family needs that resource.
            assertEquals(context.resources.getIdentifier("ravand_widget_${family.id}_surface", "drawable", context.packageName), surface(id))
            assertTrue(family.name, visible(id, R.id.widget_signature) && visible(id, R.id.widget_action))
            if (family in rowFamilies) {
                assertTrue(family.name, visible(id, R.id.widget_row_1) && !visible(id, R.id.widget_row_3))
            }
            when (family) {
                TASKS -> assertTrue(visible(id, R.id.widget_tasks_list))
                FOCUS -> assertTrue(visible(id, R.id.widget_chronometer) && !visible(id, R.id.widget_value))
                else -> Unit
            }

            // Dark theme at 320 by 240 dp switches to the _dark surface, and among row families
            // only those in threeRows show row 3.
            configure(id, family, standard.copy(themeMode = RavandWidgetThemeMode.DARK))
            resize(id, 320, 240)
            assertEquals(
                context.resources.getIdentifier("ravand_widget_${family.id}_surface_dark", "drawable", context.packageName),
                surface(id),
            )
            if (family in rowFamilies) assertEquals(family.name, family in threeRows, visible(id, R.id.widget_row_3))

            // At 120 by 110 dp the action, count and signature are all hidden, along with the
            // detail rows and the tasks list.
            resize(id, 120, 110)
            assertFalse(family.name, visible(id, R.id.widget_action) || visible(id, R.id.widget_count) || visible(id, R.id.widget_signature))
            if (family in rowFamilies) assertFalse(family.name, visible(id, R.id.widget_row_1))
            if (family == TASKS) assertFalse(visible(id, R.id.widget_tasks_list))

            // Only the three sensitive families are checked in discreet mode at the large size,
            // and medications also lose their progress bar there.
            discreet[family]?.let { (secret, shown) ->
                configure(id, family, standard.copy(privacyMode = RavandWidgetPrivacyMode.DISCREET))
                resize(id, 320, 240)
                assertTrue("$family: ${text(id)}", text(id).contains(shown) && !text(id).contains(secret))
                if (family == MEDICATIONS) assertEquals(null, progress(id))
            }
        }

        // Every section is marked not ready; after the redraw each card shows the same syncing
        // text and no progress bar.
        store.saveSnapshot(snapshot { keys().forEach { getJSONObject(it).put("dataReady", false) } })
        placed.values.forEach { redraw(it) }
        for ((family, id) in placed) {
            assertTrue("$family: ${text(id)}", text(id).contains("در حال همگام‌سازی") && progress(id) == null)
        }
        // An empty enabledFeatures list turns every family off, so each card shows the disabled
        // text instead of data.
        val disabled = JSONObject(snapshot()).put("enabledFeatures", org.json.JSONArray())
        store.saveSnapshot(disabled.toString())
        placed.values.forEach { redraw(it) }
        for ((family, id) in placed) assertTrue("$family: ${text(id)}", text(id).contains("این بخش در روند غیرفعال است"))
    }

    @Test
    fun deletingAWidgetDropsItsConfiguration() {
        val water = place(WATER)
        val other = place(WATER)
        val chosen = RavandWidgetAppearance(RavandWidgetThemeMode.DARK, RavandWidgetDensity.COMPACT, RavandWidgetPrivacyMode.DISCREET)
        store.saveConfiguration(water, WATER, "water_progress", chosen)
        store.saveConfiguration(other, WATER, "water_progress", chosen)
        // The delete broadcast for one water widget resets only that id, which falls back to
        // water_daily and the default appearance.
        WidgetHost.send(water, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, water))
        assertEquals("water_daily", store.variantFor(water, WATER))
        assertEquals(RavandWidgetAppearance(), store.appearanceFor(water, WATER))
        // The second widget of the same family keeps its own saved choices.
        assertEquals("water_progress", store.variantFor(other, WATER))
        assertEquals(chosen, store.appearanceFor(other, WATER))
    }

    @Test
    fun theTasksListRowsComeFromTheTaskFactory() {
        store.saveSnapshot(snapshot {
            // An item with a title but no id is appended to the tasks list.
            getJSONObject("tasks").getJSONArray("items").put(JSONObject().put("title", "بدون شناسه"))
        })
        val id = place(TASKS)
        // The factory reads the widget id from this intent extra.
        val intent = Intent(context, RavandTaskWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val factory = Robolectric.setupService(RavandTaskWidgetService::class.java).onGetViewFactory(intent)
        factory.onCreate()
        // Each row is inflated into a FrameLayout and reduced to its check mark plus content
        // description; a position whose view is null stays null in the list.
        val rows = (0 until factory.count).map { position ->
            factory.getViewAt(position)?.apply(context, FrameLayout(context))?.let { row ->
                row.findViewById<TextView>(R.id.widget_task_check).text.toString() + " " +
                    row.findViewById<View>(R.id.widget_task_item).contentDescription
            }
        }
        // Open before done, then by time with untimed last; a row without an id gets no view.
        assertEquals(
            listOf(
                "○ انجام\u200cنشده، خرید نان، 08:30",
                "○ انجام\u200cنشده، تماس با مادر، بدون زمان",
                null,
                "✓ انجام\u200cشده، ورزش، 07:00",
            ),
            rows,
        )

        // With the snapshot dated yesterday the factory lists no rows after onDataSetChanged.
        store.saveSnapshot(snapshot {
            put("today", JSONObject().put("date", LocalDateTime.now().minusDays(1).toString()))
        })
        factory.onDataSetChanged()
        assertEquals("yesterday's tasks are not listed", 0, factory.count)
    }

    @Test
    fun theArtworkRendersACardBitmap() {
        val snapshot = RavandWidgetSnapshot(JSONObject(snapshot()))
        // A requested width of 700 comes back as a 640-wide bitmap while the height of 300 is
        // kept, for both a medium and a large card.
        for ((family, size) in listOf(WATER to WidgetSize.MEDIUM, BUDGET to WidgetSize.LARGE)) {
            val appearance = RavandWidgetAppearance()
            val presentation = RavandWidgetPresentationFactory.create(family, family.defaultVariant, appearance, snapshot, size)
            val card = RavandWidgetArtwork.render(
                context, family, family.defaultVariant, size, appearance, presentation, snapshot,
                widthDp = 700, heightDp = 300,
            )
            assertEquals(listOf(640, 300, Bitmap.Config.ARGB_8888), listOf(card.width, card.height, card.config))
        }
    }
}
