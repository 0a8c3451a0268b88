/*
 * Feeds the rows of the tasks widget's list. onDataSetChanged reloads the stored snapshot, the
 * widget's palette and the user id. It keeps task items only when the snapshot is for today, tasks
 * are available and the section is not marked unready. getViewAt builds each row from that cached
 * list, drawing the title and time as bitmaps with RavandWidgetTextBitmap. Each row gets fill-in
 * intents that carry the task id, an action, the user and the widget id.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.evlavio.ravand.R
import org.json.JSONObject

/** Supplies the task rows of the tasks widget's collection view. */
internal class TaskFactory(
    private val context: Context,
    private val widgetId: Int,
) : RemoteViewsService.RemoteViewsFactory {
    private var items: List<JSONObject> = emptyList()
    private var userId: String = ""
    /**
     * Starts as the non-dark palette until the first reload replaces it.
     */
    private var palette = WidgetPalette.forFamily(RavandWidgetFamily.TASKS, false)

    /**
     * Loads data at creation, so getCount is correct before the first explicit refresh.
     */
    override fun onCreate() = onDataSetChanged()

    override fun onDestroy() {
        items = emptyList()
    }

    override fun onDataSetChanged() {
        val snapshot = RavandWidgetStore(context).snapshot()
        // A section without a dataReady key counts as ready.
        val hasFreshTasks = snapshot != null &&
            snapshot.isForToday &&
            snapshot.isAvailable(RavandWidgetFamily.TASKS) &&
            snapshot.section("tasks").optBoolean("dataReady", true)
        // Empty when there is no snapshot. It is still set when the items are cleared.
        userId = snapshot?.userId.orEmpty()
        val appearance = RavandWidgetStore(context)
            .appearanceFor(widgetId, RavandWidgetFamily.TASKS)
        palette = WidgetPalette.forFamily(
            RavandWidgetFamily.TASKS,
            RavandWidgetArtwork.resolveDarkMode(context, appearance.themeMode),
        )
        // Incomplete tasks sort first because false orders before true, then by time label as a
        // string. Tasks without a time use "99:99", so "08:00" < "17:30" < "99:99" puts untimed
        // tasks last in each group.
        items = snapshot?.takeIf { hasFreshTasks }
            ?.section("tasks")
            ?.let { optObjectList(it, "items") }
            ?.sortedWith(
                compareBy<JSONObject> { it.optBoolean("completed") }
                    .thenBy { timeLabel(it) ?: "99:99" },
            )
            .orEmpty()
    }

    override fun getCount(): Int = items.size
    override fun getViewTypeCount(): Int = 1
    /**
     * The id is the hash of the task's "id" string. The position is used only when the position is
     * outside the list.
     */
    override fun getItemId(position: Int): Long =
        items.getOrNull(position)?.optString("id")?.hashCode()?.toLong() ?: position.toLong()
    override fun hasStableIds(): Boolean = true

    override fun getViewAt(position: Int): RemoteViews? {
        val item = items.getOrNull(position) ?: return null
        val itemId = item.optString("id")
        // Rows without an id are not built, since their click intents would name no task.
        if (itemId.isBlank()) return null
        val title = item.optString("title")
        val manager = AppWidgetManager.getInstance(context)
        val row = RemoteViews(context.packageName, R.layout.ravand_widget_task_item)
        val completed = item.optBoolean("completed")
        row.setTextViewText(R.id.widget_task_check, if (completed) "✓" else "○")
        // Uses 180 when the host reports no minimum width, and never less than 120.
        val minimumWidth = manager
            .getAppWidgetOptions(widgetId)
            .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            .coerceAtLeast(120)
        // Title width follows the widget's reported minimum width, less the row chrome.
        val titleWidthDp = (minimumWidth - 122).coerceIn(58, 240)
        row.setImageViewBitmap(
            R.id.widget_task_title,
            RavandWidgetTextBitmap.render(
                context, title,
                if (completed) palette.secondary else palette.primary,
                12f, 600, titleWidthDp,
            ),
        )
        // The time sits centred in a fixed 72dp box. Tasks without a time show a fixed label
        // instead.
        row.setImageViewBitmap(
            R.id.widget_task_time,
            RavandWidgetTextBitmap.render(
                context, timeLabel(item) ?: "بدون زمان", palette.secondary,
                10f, 500, 72, align = RavandWidgetTextBitmap.Align.CENTER,
            ),
        )
        row.setTextColor(R.id.widget_task_check, palette.accent)
        // The accessibility text combines completion state, title and time label, because the
        // title and time are images.
        row.setContentDescription(
            R.id.widget_task_item,
            (if (completed) "انجام\u200cشده، " else "انجام\u200cنشده، ") +
                title + "، " + (timeLabel(item) ?: "بدون زمان"),
        )
        row.setContentDescription(
            R.id.widget_task_check,
            (if (completed) "برگرداندن " else "انجام ") + title,
        )
        // Tapping the row sends the "item" action, while tapping the check mark sends
        // "toggle_task". Both are filled into the collection's click template.
        row.setOnClickFillInIntent(R.id.widget_task_item, itemIntent(itemId, "item"))
        row.setOnClickFillInIntent(R.id.widget_task_check, itemIntent(itemId, "toggle_task"))
        return row
    }

    override fun getLoadingView(): RemoteViews? = null

    private fun itemIntent(itemId: String, itemAction: String): Intent = Intent()
        .putExtra(RavandWidgetBridge.EXTRA_WIDGET_DESTINATION, "tasks")
        .putExtra(RavandWidgetBridge.EXTRA_WIDGET_ACTION, itemAction)
        .putExtra(RavandWidgetBridge.EXTRA_WIDGET_ITEM, itemId)
        .putExtra(RavandWidgetBridge.EXTRA_WIDGET_USER, userId)
        .putExtra(RavandWidgetBridge.EXTRA_WIDGET_ID, widgetId)
}
