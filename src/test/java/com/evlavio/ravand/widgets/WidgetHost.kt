/*
 * Drives app widgets in Robolectric tests the way a launcher would, and builds the JSON snapshot
 * the widgets render. A test first calls place to get a widget id. Every other helper takes that
 * id: resize and redraw deliver broadcasts straight to the widget's provider, and view, text,
 * visible, surface and progress read back what it drew. The manager and the shadow are looked up
 * again on each use rather than kept in fields.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import org.robolectric.RuntimeEnvironment
import com.evlavio.ravand.R
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Plays the launcher's widget host through Robolectric's AppWidgetManager, and builds snapshots. */
object WidgetHost {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric has
     * set up for the running test.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(context)
    /**
     * Robolectric's shadow of the manager gives the test-only calls used here: createWidget,
     * getViewFor and getAppWidgetProviderFor.
     */
    private val host get() = shadowOf(manager)

    /** Places a widget of the family; the host sends APPWIDGET_UPDATE to its receiver. */
    fun place(family: RavandWidgetFamily): Int =
        host.createWidget(receiverClass(family), R.layout.ravand_widget_tasks_live)

    /** Resizes a placed widget: the host reports the new options to its receiver. */
    fun resize(id: Int, widthDp: Int, heightDp: Int) {
        // Only the minimum width and height are set, in dp. A receiver that reads the maximum
        // sizes from this bundle gets getInt's default of 0.
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
        }
        // The options are stored in the manager before the broadcast, so a receiver that asks the
        // manager for this widget's options while handling it sees the new size.
        manager.updateAppWidgetOptions(id, options)
        send(id, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    /**
     * Calls the provider's onReceive directly on the calling thread rather than through broadcast
     * delivery, so the receiver has finished by the time send returns.
     */
    fun send(id: Int, intent: Intent) = host.getAppWidgetProviderFor(id).onReceive(context, intent)

    fun view(id: Int): View = host.getViewFor(id)

    /** What the card says: its content description carries title, value, detail, caption and rows. */
    fun text(id: Int): String = view(id).findViewById<View>(R.id.widget_root).contentDescription.toString()

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    fun visible(id: Int, viewId: Int): Boolean = view(id).findViewById<View>(viewId).visibility == View.VISIBLE

    /** The drawable resource the card's background was loaded from (the theme's surface). */
    fun surface(id: Int): Int = shadowOf(view(id).findViewById<View>(R.id.widget_root).background).createdFromResId

    /** The host redraws one widget (APPWIDGET_UPDATE to its receiver). */
    fun redraw(id: Int) = send(id, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))

    /**
     * Gives null when the bar is hidden. A test can therefore tell a card without a bar from a bar
     * sitting at 0.
     */
    fun progress(id: Int): Int? = view(id).findViewById<ProgressBar>(R.id.widget_progress)
        .takeIf { it.visibility == View.VISIBLE }?.progress

    /**
     * Joins today's date in the system zone with the given time as an ISO local date-time with no
     * offset, such as "<today>T08:30:00". Items scheduled with it fall on the day the test runs.
     */
    fun today(time: String) = "${LocalDate.now()}T$time"

    /** A snapshot with data for the ten system families; [edit] changes sections before it is encoded. */
    fun snapshot(user: String = "u1", edit: JSONObject.() -> Unit = {}): String {
        // The default figures agree with each other. Water 750 of 2000 ml gives rate 0.375, and
        // 4500 of 6000 steps gives stepRate 0.75. The budget has 5,000,000 − 1,500,000 = 3,500,000
        // remaining, with rate 0.3. Medications are 1 of 2 done, and nextAction points at the
        // pending m2. Tasks are listed t3, t2, t1, and t3 has no scheduledAt.
        val sections = JSONObject()
            .put("today", JSONObject().put("date", LocalDateTime.now().toString()))
            .put("tasks", JSONObject().put("completed", 1).put("total", 3).put("rate", 0.33).put("items", JSONArray()
                .put(JSONObject().put("id", "t3").put("title", "تماس با مادر").put("completed", false))
                .put(JSONObject().put("id", "t2").put("title", "ورزش").put("completed", true).put("scheduledAt", today("07:00:00")))
                .put(JSONObject().put("id", "t1").put("title", "خرید نان").put("completed", false).put("scheduledAt", today("08:30:00")))))
            .put("focus", JSONObject().put("todayMinutes", 25).put("active", JSONObject().put("id", "f1")
                .put("status", "active").put("remainingSeconds", 600).put("phaseDurationSeconds", 1500)
                .put("round", 2).put("totalRounds", 4)))
            .put("water", JSONObject().put("amountMl", 750).put("goalMl", 2000).put("rate", 0.375).put("entryCount", 3))
            .put("fitness", JSONObject().put("stepAccessStatus", "allowed").put("steps", 4500).put("stepGoal", 6000)
                .put("stepRate", 0.75).put("walkMeters", 2340).put("activeMinutes", 35).put("estimatedCalories", 180))
            .put("weight", JSONObject().put("latestKg", 72.4).put("bmi", 23.1).put("weeklyDeltaKg", -0.4)
                .put("targetDistanceKg", 1.5).put("targetMinKg", 65).put("targetMaxKg", 71))
            .put("medications", JSONObject().put("accessStatus", "allowed").put("completed", 1).put("total", 2).put("rate", 0.5)
                .put("nextAction", JSONObject().put("id", "m2").put("scheduledAt", today("20:00:00")))
                .put("items", JSONArray()
                    .put(JSONObject().put("id", "m1").put("name", "آموکسی").put("status", "taken").put("scheduledAt", today("08:00:00")))
                    .put(JSONObject().put("id", "m2").put("name", "ویتامین").put("status", "pending").put("scheduledAt", today("20:00:00")))))
            .put("cycle", JSONObject().put("accessStatus", "allowed").put("hasCycle", true).put("periodDay", 2)
                .put("bleeding", "light").put("pain", "mild").put("mood", "calm").put("hasDayLog", true))
            .put("wellbeing", JSONObject().put("energy", 4).put("mood", 3).put("hasCheckIn", true)
                .put("sleepAccessStatus", "allowed").put("sleepMinutes", 435).put("sleepQuality", 7))
            .put("travel", JSONObject().put("accessStatus", "allowed").put("readiness", 0.5)
                .put("trip", JSONObject().put("destination", "شیراز").put("daysUntil", 3))
                .put("checklistItems", JSONArray().put(JSONObject().put("id", "c1").put("title", "پاسپورت").put("isPacked", false))))
            .put("budget", JSONObject().put("accessStatus", "allowed").put("expense", 1_500_000).put("budget", 5_000_000)
                .put("remaining", 3_500_000).put("rate", 0.3).put("currencyCode", "IRT")
                .put("categories", JSONArray().put(JSONObject().put("name", "خوراک").put("spent", 800_000))))
        // Runs after every default section is in place and before encoding, so a test can replace
        // or remove a whole section and see the change in the returned string. The default lambda
        // changes nothing.
        sections.edit()
        // The envelope holds userId (default "u1"), the current instant as generatedAt, and a
        // fixed list of ten feature names. Two of the names differ from their section keys:
        // "sports" goes with fitness and "sleep_mood" with wellbeing. The edit lambda cannot
        // change this list. The result is the compact string from JSONObject.toString.
        return JSONObject()
            .put("userId", user)
            .put("generatedAt", Instant.now().toString())
            .put("enabledFeatures", JSONArray(listOf("tasks", "focus", "water", "sports", "weight", "medications",
                "cycle", "sleep_mood", "travel", "budget")))
            .put("sections", sections)
            .toString()
    }
}
