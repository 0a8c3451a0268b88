/*
 * Builds the RemoteViews for one home-screen widget instance from its family, size, width,
 * appearance and latest snapshot. create picks the family's layout and surface, and asks content
 * to turn the family's JSON section into a Content: value, detail, action label and id, rows,
 * progress and caption. It then binds that Content either as plain TextView text or as bitmaps
 * drawn by RavandWidgetTextBitmap, within widths worked out from widthDp. Taps on the root, the
 * action button, the "more" view and the rows go through pending, whose Intent action string
 * encodes family, widget, action, item and user. When the snapshot is missing, not for today,
 * unavailable or not ready, a fallback Content is shown and every click just opens MainActivity.
 */
package com.evlavio.ravand.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.evlavio.ravand.MainActivity
import com.evlavio.ravand.R
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * Stateless singleton: every call takes all of its inputs as parameters, and nothing is kept
 * between widget updates.
 */
object RavandWidgetNativeViews {

    /**
     * Returns a newly built RemoteViews on each call, so a caller has to pass the full set of
     * inputs on every update. widthDp drives all raster widths. variantId switches some families
     * between an item-based value and the presentation metric, and for FOCUS it also turns the
     * session controls and chronometer on or off. A null snapshot is allowed and leads to the
     * fallback content.
     */
    fun create(
        context: Context,
        family: RavandWidgetFamily,
        widgetId: Int,
        size: WidgetSize,
        widthDp: Int,
        appearance: RavandWidgetAppearance,
        presentation: WidgetPresentation,
        snapshot: RavandWidgetSnapshot?,
        variantId: String
    ): RemoteViews {
        // This when has no else branch, so each family is listed with its own layout. Every id
        // bound below (widget_root, widget_heading, widget_value, widget_row_1 and so on) is
        // looked up in whichever layout is chosen here. TASKS additionally binds widget_tasks_list
        // and FOCUS binds widget_chronometer.
        val layout = when (family) {
            RavandWidgetFamily.TODAY -> R.layout.ravand_widget_today_native
            RavandWidgetFamily.TASKS -> R.layout.ravand_widget_tasks_live
            RavandWidgetFamily.HABITS -> R.layout.ravand_widget_habits_native
            RavandWidgetFamily.CALENDAR -> R.layout.ravand_widget_calendar_native
            RavandWidgetFamily.FOCUS -> R.layout.ravand_widget_focus_native
            RavandWidgetFamily.GOALS -> R.layout.ravand_widget_goals_native
            RavandWidgetFamily.NOTES -> R.layout.ravand_widget_notes_native
            RavandWidgetFamily.WATER -> R.layout.ravand_widget_water_native
            RavandWidgetFamily.FITNESS -> R.layout.ravand_widget_fitness_native
            RavandWidgetFamily.WEIGHT -> R.layout.ravand_widget_weight_native
            RavandWidgetFamily.NUTRITION -> R.layout.ravand_widget_nutrition_native
            RavandWidgetFamily.MEDICATIONS -> R.layout.ravand_widget_medications_native
            RavandWidgetFamily.CYCLE -> R.layout.ravand_widget_cycle_native
            RavandWidgetFamily.WELLBEING -> R.layout.ravand_widget_wellbeing_native
            RavandWidgetFamily.EDUCATION -> R.layout.ravand_widget_education_native
            RavandWidgetFamily.BOOKS -> R.layout.ravand_widget_books_native
            RavandWidgetFamily.TRAVEL -> R.layout.ravand_widget_travel_native
            RavandWidgetFamily.BUDGET -> R.layout.ravand_widget_budget_native
            RavandWidgetFamily.ALARMS -> R.layout.ravand_widget_alarms_native
        }
        // All view changes below are recorded on this one RemoteViews and applied together when
        // the host inflates the chosen layout.
        val views = RemoteViews(context.packageName, layout)
        // effectiveDark is resolved once and reused for the palette, the surface drawable and the
        // action-style backgrounds, so all three always agree on light or dark.
        val effectiveDark = RavandWidgetArtwork.resolveDarkMode(context, appearance.themeMode)
        // The palette supplies the three colors used throughout: primary for heading, value and
        // rows; secondary for detail and caption; accent for the icon, action, "more" view and
        // chronometer.
        val palette = WidgetPalette.forFamily(family, effectiveDark)
        // Families whose text is drawn as bitmaps, so long Persian lines can
        // wrap inside the measured widths instead of being cut off.
        val widgetUsesBitmapText = family in setOf(
            RavandWidgetFamily.TASKS,
            RavandWidgetFamily.WATER,
            RavandWidgetFamily.FOCUS,
            RavandWidgetFamily.WELLBEING,
            RavandWidgetFamily.CYCLE,
            RavandWidgetFamily.WEIGHT,
            RavandWidgetFamily.MEDICATIONS,
            RavandWidgetFamily.FITNESS,
            RavandWidgetFamily.TRAVEL,
            RavandWidgetFamily.BUDGET,
        )
        // Families in this set get 28dp of horizontal padding instead of 32dp, which leaves 4dp
        // more for content.
        val usesSideSignature = family in setOf(
            RavandWidgetFamily.BUDGET,
            RavandWidgetFamily.CYCLE,
            RavandWidgetFamily.FITNESS,
            RavandWidgetFamily.MEDICATIONS,
            RavandWidgetFamily.TRAVEL,
            RavandWidgetFamily.WEIGHT,
        )
        // Total horizontal padding in dp subtracted from the widget width before any text width is
        // computed.
        val horizontalPadding = if (usesSideSignature) 28 else 32
        // Example: widthDp 250 for TASKS gives 250 − 32 = 218. The floor of 72 applies once
        // widthDp drops below 104 (or 100 for side-signature families), so very narrow sizes still
        // get a usable width.
        val safeContentWidth = (widthDp - horizontalPadding).coerceAtLeast(72)
        // Width in dp held back beside the value and detail text, per family. Families not listed
        // take 84. Changing a number here only narrows or widens the value and detail bitmaps, not
        // the heading, rows or action.
        val detailRightReserve = when (family) {
            RavandWidgetFamily.BUDGET -> 96
            RavandWidgetFamily.WEIGHT -> 96
            RavandWidgetFamily.CYCLE -> 96
            RavandWidgetFamily.TRAVEL -> 96
            RavandWidgetFamily.FITNESS -> 100
            RavandWidgetFamily.MEDICATIONS -> 78
            RavandWidgetFamily.TASKS -> 58
            RavandWidgetFamily.WATER -> 88
            RavandWidgetFamily.FOCUS -> 92
            RavandWidgetFamily.WELLBEING -> 82
            else -> 84
        }
        // Example: BUDGET at widthDp 250 gives 250 − 28 = 222, then 222 − 96 − 12 = 114dp for
        // value and detail. At widthDp 100 the sum goes negative (72 − 84 − 12), so the floor of
        // 48 applies.
        val valueRasterWidth = (safeContentWidth - detailRightReserve - 12).coerceAtLeast(48)
        // The title row reserves room for the family mark and the count badge.
        val rasterHeaderWidth = if (size == WidgetSize.COMPACT) {
            (safeContentWidth - 50).coerceAtLeast(60)
        } else {
            (safeContentWidth - 138).coerceAtLeast(55)
        }
        // Width for each list-row bitmap. MEDICATIONS and TRAVEL rows get the whole content width.
        // Every other family gets a third of it after 10dp is taken off; for example, 218 becomes
        // (218 − 10) / 3 = 69, with a floor of 52.
        val rasterRowWidth = when (family) {
            RavandWidgetFamily.MEDICATIONS,
            RavandWidgetFamily.TRAVEL -> safeContentWidth
            else -> ((safeContentWidth - 10) / 3).coerceAtLeast(52)
        }

        // The surface drawable is applied through the setBackgroundResource reflection call,
        // because RemoteViews has no direct background setter for a resource.
        views.setInt(
            R.id.widget_root,
            "setBackgroundResource",
            surfaceResource(family, effectiveDark),
        )
        // The icon's color is always set, but only text-drawn families also get the action-style
        // background chip below.
        views.setTextColor(R.id.widget_family_icon, palette.accent)
        if (!widgetUsesBitmapText) {
            views.setInt(
                R.id.widget_family_icon,
                "setBackgroundResource",
                if (effectiveDark) R.drawable.ravand_widget_action_dark
                else R.drawable.ravand_widget_action_light,
            )
        }

        // The safe call on isForToday makes a null snapshot count as false. It also lets the
        // following calls use snapshot without null checks. A snapshot from an earlier day, a
        // family the snapshot marks unavailable, or a missing section all lead to the fallback
        // content.
        val hasCurrentSection = snapshot?.isForToday == true &&
            snapshot.isAvailable(family) &&
            snapshot.hasSection(family.id)
        // The section is read even when it is not current, but it is only passed to content and
        // the signature when hasContent holds.
        val section = snapshot?.section(family.id)
        // dataReady defaults to true when the key is absent, so only an explicit false suppresses
        // the section's content.
        val hasContent = hasCurrentSection &&
            section != null &&
            section.optBoolean("dataReady", true)
        // content is only reached with a non-null, current, ready section. Every branch in it can
        // rely on section being the family's own JSON object.
        val content = if (hasContent) {
            content(family, appearance, presentation, section, variantId)
        } else {
            // Fallback shown without usable data. The value is the presentation title, or a
            // Persian prompt to open the app. The action is null, so the action button later falls
            // back to openIntent. Rows, progress and caption are empty, so rows, the progress bar
            // and the signature stay hidden.
            Content(
                value = presentation.title ?: "برای مشاهده، روند را باز کنید",
                detail = presentation.meta.orEmpty(),
                actionLabel = "باز کردن ${family.title}",
                action = null,
                itemId = null,
                rows = emptyList(),
                progress = null,
                caption = "",
            )
        }
        // The heading is drawn within rasterHeaderWidth, so it leaves room for the mark and badge
        // around the title.
        if (widgetUsesBitmapText) {
            setRaster(
                views,
                R.id.widget_heading,
                context,
                family.title,
                palette.primary,
                15f,
                700,
                rasterHeaderWidth,
            )
        } else {
            views.setTextViewText(R.id.widget_heading, family.title)
            views.setTextColor(R.id.widget_heading, palette.primary)
        }
        // Only text-drawn families give the count badge the action-style background. For bitmap
        // families, the badge is an image rendered further down.
        if (!widgetUsesBitmapText) {
            views.setInt(
                R.id.widget_count,
                "setBackgroundResource",
                if (effectiveDark) R.drawable.ravand_widget_action_dark
                else R.drawable.ravand_widget_action_light,
            )
        }

        // The signature is hidden on COMPACT and whenever there is no content, even though its
        // bitmap may still be rendered below.
        views.setViewVisibility(
            R.id.widget_signature,
            if (hasContent && size != WidgetSize.COMPACT) View.VISIBLE else View.GONE,
        )
        // The signature bitmap is built from the same section and the same content.progress that
        // feeds the progress bar, so both show the same figure.
        if (hasContent) {
            views.setImageViewBitmap(
                R.id.widget_signature,
                RavandWidgetSignature.render(context, family, section, content.progress, appearance),
            )
        }
        // FOCUS draws its value at 30sp and all others at 22sp. Both are bold (weight 700) and
        // limited to valueRasterWidth.
        if (widgetUsesBitmapText) {
            setRaster(
                views,
                R.id.widget_value,
                context,
                content.value,
                palette.primary,
                if (family == RavandWidgetFamily.FOCUS) 30f else 22f,
                weight = 700,
                maxWidthDp = valueRasterWidth,
            )
            // The detail bitmap may wrap onto a second line within the same width as the value.
            setRaster(
                views,
                R.id.widget_detail,
                context,
                content.detail,
                palette.secondary,
                11f,
                400,
                valueRasterWidth,
                maxLines = 2,
            )
        } else {
            views.setTextViewText(R.id.widget_value, content.value)
            views.setTextColor(R.id.widget_value, palette.primary)
            views.setTextViewText(R.id.widget_detail, content.detail)
            views.setTextColor(R.id.widget_detail, palette.secondary)
        }
        // The action label is read once so that the bitmap or text and the content description
        // below always match.
        val actionLabel = content.actionLabel
        // The action label is centered across the full safeContentWidth, not the narrower value
        // width.
        if (widgetUsesBitmapText) {
            setRaster(
                views,
                R.id.widget_action,
                context,
                actionLabel,
                palette.accent,
                12f,
                600,
                safeContentWidth,
                align = RavandWidgetTextBitmap.Align.CENTER,
            )
        } else {
            views.setTextViewText(R.id.widget_action, actionLabel)
            views.setTextColor(R.id.widget_action, palette.accent)
            views.setInt(
                R.id.widget_action,
                "setBackgroundResource",
                if (effectiveDark) R.drawable.ravand_widget_action_dark
                else R.drawable.ravand_widget_action_light,
            )
        }
        // Since bitmap-drawn text gives accessibility services nothing to read, the root gets a
        // spoken summary. Example: title, value and detail non-blank, an empty caption and two
        // rows give five parts joined with the Arabic comma, followed by a suffix asking the user
        // to open the app. Only the first three rows are ever included.
        views.setContentDescription(
            R.id.widget_root,
            listOf<String?>(
                family.title,
                content.value.takeIf { it.isNotBlank() },
                content.detail.takeIf { it.isNotBlank() },
                content.caption.takeIf { it.isNotBlank() },
            ).filterNotNull().plus(content.rows.take(3).map { it.text }).joinToString("، ") +
                "، باز کردن در روند",
        )
        views.setContentDescription(R.id.widget_action, actionLabel)

        // COMPACT hides the count badge, action button and "more" view. Its row limit of zero
        // below also hides the list rows.
        val isCompact = size == WidgetSize.COMPACT
        views.setViewVisibility(R.id.widget_count, if (isCompact) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.widget_action, if (isCompact) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.widget_more, if (isCompact) View.GONE else View.VISIBLE)

        // openIntent uses action "open" with no item. pending adds only the destination extra for
        // it, so MainActivity receives a plain open for this family.
        val openIntent = pending(context, family, widgetId, "open", null, snapshot)
        views.setOnClickPendingIntent(R.id.widget_root, openIntent)
        // The action button runs the content action only when real content exists. Otherwise it
        // reuses openIntent, so a tap always goes somewhere.
        views.setOnClickPendingIntent(
            R.id.widget_action,
            if (hasContent && content.action != null) {
                pending(context, family, widgetId, content.action, content.itemId, snapshot)
            } else {
                openIntent
            },
        )
        // The caption sits in a fixed 92dp centered badge, independent of widthDp.
        if (widgetUsesBitmapText) {
            setRaster(
                views,
                R.id.widget_count,
                context,
                content.caption,
                palette.secondary,
                10f,
                500,
                92,
                align = RavandWidgetTextBitmap.Align.CENTER,
            )
        } else {
            views.setTextViewText(R.id.widget_count, content.caption)
            views.setTextColor(R.id.widget_count, palette.secondary)
        }
        // The "more" view only colors and wires the open intent. Its label comes from the layout
        // itself.
        views.setTextColor(R.id.widget_more, palette.accent)
        views.setOnClickPendingIntent(R.id.widget_more, openIntent)
        // The bar is visible only for real content with a non-null progress. The fallback Content
        // always has null progress.
        views.setViewVisibility(
            R.id.widget_progress,
            if (hasContent && content.progress != null) View.VISIBLE else View.GONE,
        )
        // Values are clamped to 0..100, so an out-of-range figure such as 150 shows a full bar
        // instead of failing. MEDICATIONS, FITNESS and WELLBEING supply their own percentages;
        // most others pass presentation.progress through.
        content.progress?.let {
            views.setProgressBar(R.id.widget_progress, 100, it.coerceIn(0, 100), false)
        }
        // Only TASKS binds a scrolling collection, whose rows come from RavandTaskWidgetService
        // rather than from content.rows.
        if (family == RavandWidgetFamily.TASKS) {
            // The service gets the widget id as the standard app-widget extra, so it knows which
            // widget's list to build.
            val serviceIntent = Intent(context, RavandTaskWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // The per-widget data URI matters because Intent.filterEquals compares data but
                // not extras. Without it, the list intents of two TASKS widgets would be treated
                // as equal and could share one factory.
                data = Uri.parse("ravand://tasks/$widgetId")
            }
            views.setRemoteAdapter(R.id.widget_tasks_list, serviceIntent)
            views.setViewVisibility(
                R.id.widget_tasks_list,
                if (size == WidgetSize.COMPACT) View.GONE else View.VISIBLE,
            )
            // This template is the base for clicks on list items. Each item's fill-in intent adds
            // to it, while destination, user and widget id are already set here.
            val template = Intent(context, MainActivity::class.java).apply {
                // The action string includes the widget id and user, so each widget's template is
                // a distinct PendingIntent, separate from the per-item intents built by pending.
                action = "com.evlavio.ravand.widget.tasks.$widgetId.collection.${snapshot?.userId.orEmpty()}"
                putExtra(RavandWidgetBridge.EXTRA_WIDGET_DESTINATION, "tasks")
                putExtra(RavandWidgetBridge.EXTRA_WIDGET_USER, snapshot?.userId.orEmpty())
                putExtra(RavandWidgetBridge.EXTRA_WIDGET_ID, widgetId)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // On Android 12 and later, the template must be mutable for collection fill-in intents
            // to merge their extras into it. The request code is the widget id, unlike pending's
            // fixed 0.
            val templateFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            views.setPendingIntentTemplate(
                R.id.widget_tasks_list,
                PendingIntent.getActivity(context, widgetId, template, templateFlags),
            )
        }

        // TASKS, WATER and FOCUS bind no row views, so their content.rows only feed the content
        // description. Their row views are not touched here, so the layout's default visibility
        // applies.
        val rowIds = if (
            family == RavandWidgetFamily.TASKS ||
            family == RavandWidgetFamily.WATER ||
            family == RavandWidgetFamily.FOCUS
        ) {
            intArrayOf()
        } else {
            intArrayOf(
                R.id.widget_row_1,
                R.id.widget_row_2,
                R.id.widget_row_3,
            )
        }
        // Row limit by size: COMPACT 0, LARGE 3, and every other size 2. Content may hold more
        // rows, but only the first three row ids exist.
        val maximumRows = when (size) {
            WidgetSize.COMPACT -> 0
            WidgetSize.LARGE -> 3
            else -> 2
        }
        // For each of the up to three row views, the row at the same index is used only if content
        // exists and the index is under the size limit. Example: a size with a limit of 2 and
        // three rows shows rows 0 and 1 and hides the third view.
        rowIds.forEachIndexed { rowIndex, viewId ->
            val row = content.rows.getOrNull(rowIndex)?.takeIf {
                hasContent && rowIndex < maximumRows
            }
            // Visibility is set on every update, so a row that disappears from the data is hidden
            // again rather than keeping old text.
            views.setViewVisibility(viewId, if (row == null) View.GONE else View.VISIBLE)
            if (row != null) {
                // A list row shows up to two lines.
                if (widgetUsesBitmapText) {
                    // A list row shows up to two lines.
                    setRaster(
                        views,
                        viewId,
                        context,
                        row.text,
                        palette.primary,
                        10f,
                        500,
                        rasterRowWidth,
                        maxLines = 2,
                        align = RavandWidgetTextBitmap.Align.CENTER,
                    )
                } else {
                    views.setTextViewText(viewId, row.text)
                    views.setTextColor(viewId, palette.primary)
                }
                // Rows with an action are announced as changeable from the widget; the others are
                // announced as opening in the app.
                views.setContentDescription(
                    viewId,
                    if (row.action == null) "${row.text}, باز کردن در روند" else "${row.text}, قابل تغییر از ویجت",
                )
                // Click priority: the row's own action with its id, then an "item" open for rows
                // that only have an id, and finally the plain open intent. MEDICATIONS rows with a
                // blank id keep their action but send a null item.
                views.setOnClickPendingIntent(
                    viewId,
                    when {
                        row.action != null -> pending(context, family, widgetId, row.action, row.id, snapshot)
                        row.id != null -> pending(context, family, widgetId, "item", row.id, snapshot)
                        else -> openIntent
                    },
                )
            }
        }

        // A running or paused focus session shows a countdown chronometer in
        // place of the static value.
        val focus = if (hasContent && family == RavandWidgetFamily.FOCUS && variantId != "focus_daily") {
            section?.optJSONObject("active")
        } else {
            null
        }
        // For FOCUS, the chronometer and the static value swap visibility, so exactly one of them
        // shows. Other families leave both as the layout defines them.
        if (family == RavandWidgetFamily.FOCUS) {
            views.setViewVisibility(
                R.id.widget_chronometer,
                if (focus != null) View.VISIBLE else View.GONE,
            )
            views.setViewVisibility(
                R.id.widget_value,
                if (focus == null) View.VISIBLE else View.GONE,
            )
        }
        // focus is non-null only for FOCUS with content, an "active" object in the section, and a
        // variant other than focus_daily.
        if (focus != null) {
            // Only status "active" counts the clock down. Any other status shows a frozen
            // remaining time.
            val active = focus.optString("status") == "active"
            val generatedAt = snapshot?.generatedAtMillis
            // For a running session, the time since the snapshot was generated is taken off the
            // stored remaining seconds. A clock that appears to run backwards is clamped to zero
            // elapsed time.
            val elapsed = if (active && generatedAt != null) {
                (System.currentTimeMillis() - generatedAt).coerceAtLeast(0L)
            } else {
                0L
            }
            // Example: remainingSeconds 600 and a snapshot generated 90 seconds ago give 600000 −
            // 90000 = 510000 ms. A negative remainingSeconds is treated as 0.
            val remaining = focus.optInt("remainingSeconds").coerceAtLeast(0) * 1_000L - elapsed
            // The base is set on the elapsedRealtime clock, so the countdown reaches zero
            // remaining milliseconds from now. A remaining value at or below zero bases it at now.
            // The last argument starts the ticking only for an active session.
            views.setChronometer(
                R.id.widget_chronometer,
                SystemClock.elapsedRealtime() + remaining.coerceAtLeast(0L),
                null,
                active,
            )
            // Countdown mode makes the chronometer show time left until the base instead of time
            // elapsed since it.
            views.setChronometerCountDown(R.id.widget_chronometer, true)
            views.setTextColor(R.id.widget_chronometer, palette.accent)
        }
        return views
    }

    /**
     * Renders text into a bitmap and sets it on an ImageView id, so the view bound here must
     * accept setImageViewBitmap. It defaults to one line aligned right-to-left, and callers
     * override maxLines and align for rows, the action and the count.
     */
    private fun setRaster(
        views: RemoteViews,
        viewId: Int,
        context: Context,
        text: String,
        color: Int,
        sp: Float,
        weight: Int,
        maxWidthDp: Int,
        maxLines: Int = 1,
        align: RavandWidgetTextBitmap.Align = RavandWidgetTextBitmap.Align.RTL_END,
    ) {
        views.setImageViewBitmap(
            viewId,
            RavandWidgetTextBitmap.render(context, text, color, sp, weight, maxWidthDp, maxLines, align),
        )
    }

    /**
     * Chooses the surface drawable for the family and light or dark mode. Neither when has an else
     * branch, so each new family needs an entry in both, and in the layout when in create as well.
     */
    private fun surfaceResource(family: RavandWidgetFamily, dark: Boolean): Int = if (dark) {
        when (family) {
            RavandWidgetFamily.TODAY -> R.drawable.ravand_widget_today_surface_dark
            RavandWidgetFamily.TASKS -> R.drawable.ravand_widget_tasks_surface_dark
            RavandWidgetFamily.HABITS -> R.drawable.ravand_widget_habits_surface_dark
            RavandWidgetFamily.CALENDAR -> R.drawable.ravand_widget_calendar_surface_dark
            RavandWidgetFamily.FOCUS -> R.drawable.ravand_widget_focus_surface_dark
            RavandWidgetFamily.GOALS -> R.drawable.ravand_widget_goals_surface_dark
            RavandWidgetFamily.NOTES -> R.drawable.ravand_widget_notes_surface_dark
            RavandWidgetFamily.WATER -> R.drawable.ravand_widget_water_surface_dark
            RavandWidgetFamily.FITNESS -> R.drawable.ravand_widget_fitness_surface_dark
            RavandWidgetFamily.WEIGHT -> R.drawable.ravand_widget_weight_surface_dark
            RavandWidgetFamily.NUTRITION -> R.drawable.ravand_widget_nutrition_surface_dark
            RavandWidgetFamily.MEDICATIONS -> R.drawable.ravand_widget_medications_surface_dark
            RavandWidgetFamily.CYCLE -> R.drawable.ravand_widget_cycle_surface_dark
            RavandWidgetFamily.WELLBEING -> R.drawable.ravand_widget_wellbeing_surface_dark
            RavandWidgetFamily.EDUCATION -> R.drawable.ravand_widget_education_surface_dark
            RavandWidgetFamily.BOOKS -> R.drawable.ravand_widget_books_surface_dark
            RavandWidgetFamily.TRAVEL -> R.drawable.ravand_widget_travel_surface_dark
            RavandWidgetFamily.BUDGET -> R.drawable.ravand_widget_budget_surface_dark
            RavandWidgetFamily.ALARMS -> R.drawable.ravand_widget_alarms_surface_dark
        }
    } else {
        when (family) {
            RavandWidgetFamily.TODAY -> R.drawable.ravand_widget_today_surface
            RavandWidgetFamily.TASKS -> R.drawable.ravand_widget_tasks_surface
            RavandWidgetFamily.HABITS -> R.drawable.ravand_widget_habits_surface
            RavandWidgetFamily.CALENDAR -> R.drawable.ravand_widget_calendar_surface
            RavandWidgetFamily.FOCUS -> R.drawable.ravand_widget_focus_surface
            RavandWidgetFamily.GOALS -> R.drawable.ravand_widget_goals_surface
            RavandWidgetFamily.NOTES -> R.drawable.ravand_widget_notes_surface
            RavandWidgetFamily.WATER -> R.drawable.ravand_widget_water_surface
            RavandWidgetFamily.FITNESS -> R.drawable.ravand_widget_fitness_surface
            RavandWidgetFamily.WEIGHT -> R.drawable.ravand_widget_weight_surface
            RavandWidgetFamily.NUTRITION -> R.drawable.ravand_widget_nutrition_surface
            RavandWidgetFamily.MEDICATIONS -> R.drawable.ravand_widget_medications_surface
            RavandWidgetFamily.CYCLE -> R.drawable.ravand_widget_cycle_surface
            RavandWidgetFamily.WELLBEING -> R.drawable.ravand_widget_wellbeing_surface
            RavandWidgetFamily.EDUCATION -> R.drawable.ravand_widget_education_surface
            RavandWidgetFamily.BOOKS -> R.drawable.ravand_widget_books_surface
            RavandWidgetFamily.TRAVEL -> R.drawable.ravand_widget_travel_surface
            RavandWidgetFamily.BUDGET -> R.drawable.ravand_widget_budget_surface
            RavandWidgetFamily.ALARMS -> R.drawable.ravand_widget_alarms_surface
        }
    }

    /**
     * Builds the activity PendingIntent for every root, action, "more" and row tap except task
     * list items. The target is always MainActivity with new-task and clear-top flags.
     */
    private fun pending(
        context: Context,
        family: RavandWidgetFamily,
        widgetId: Int,
        action: String,
        item: String?,
        snapshot: RavandWidgetSnapshot?,
    ): PendingIntent {
        // A null snapshot or user gives an empty user segment, and likewise an empty user extra.
        val user = snapshot?.userId.orEmpty()
        val intent = Intent(context, MainActivity::class.java).apply {
            // The action string holds family id, widget id, action, item (empty when null) and
            // user, separated by dots. Example: family "tasks", widget 42, action toggle_task,
            // item t1 and user u7 end in "tasks.42.toggle_task.t1.u7", so each target differs.
            this.action = "com.evlavio.ravand.widget.${family.id}.$widgetId.$action.${item.orEmpty()}.$user"
            putExtra(RavandWidgetBridge.EXTRA_WIDGET_DESTINATION, family.id)
            // Plain opens carry only the destination. Real actions also carry action, item, user
            // and widget id for MainActivity to act on.
            if (action != "open") {
                putExtra(RavandWidgetBridge.EXTRA_WIDGET_ACTION, action)
                putExtra(RavandWidgetBridge.EXTRA_WIDGET_ITEM, item)
                putExtra(RavandWidgetBridge.EXTRA_WIDGET_USER, user)
                putExtra(RavandWidgetBridge.EXTRA_WIDGET_ID, widgetId)
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Every call uses request code 0, so the intents are told apart only by their action
        // strings. PendingIntent matching follows Intent.filterEquals and ignores extras, and
        // FLAG_UPDATE_CURRENT would overwrite a match's extras. FLAG_IMMUTABLE stops the host from
        // changing them.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * What create binds for one family. value and detail fill the main text; actionLabel with an
     * optional action and itemId drive the button, where a null action opens the app. rows fill
     * the list views, progress is a percentage or null to hide the bar, and caption fills the
     * count badge.
     */
    private data class Content(
        val value: String,
        val detail: String,
        val actionLabel: String,
        val action: String?,
        val itemId: String?,
        val rows: List<Row>,
        val progress: Int?,
        val caption: String,
    )

    /**
     * One list line. create shows text, uses id for "item" taps, and runs action with id when
     * action is set.
     */
    private data class Row(
        val text: String,
        val id: String?,
        val time: String?,
        val action: String?,
    )

    /**
     * Maps a current, ready section to Content for the family. MEDICATIONS, CYCLE, EDUCATION,
     * BOOKS, TRAVEL and BUDGET return a locked or pending-access message unless accessStatus is
     * "allowed". FITNESS does the same with stepAccessStatus. All optX reads fall back to empty
     * strings, zero, NaN or null rather than failing on absent keys.
     */
    private fun content(
        family: RavandWidgetFamily,
        appearance: RavandWidgetAppearance,
        presentation: WidgetPresentation,
        section: JSONObject,
        variantId: String,
    ): Content {
        /**
         * metric is the presentation's headline figure, then its title, then a dash. Families in
         * their "progress" or "minimal" variants show it instead of an item name.
         */
        val metric = presentation.metric ?: presentation.title ?: "—"
        return when (family) {
            // TODAY shows the next task's title when it is non-blank. Otherwise it uses the
            // presentation title, and then a Persian free-day message. The today_progress variant
            // shows the metric instead.
            RavandWidgetFamily.TODAY -> {
                val next = section.optJSONObject("nextTask")?.optString("title")?.takeIf { it.isNotBlank() }
                val value = if (variantId == "today_progress") {
                    metric
                } else {
                    next ?: presentation.title ?: "روزت آزاد است"
                }
                Content(
                    value = value,
                    detail = presentation.meta.orEmpty(),
                    actionLabel = "دیدن برنامه امروز",
                    action = null,
                    itemId = null,
                    rows = optObjectList(section, "tasks").take(3).map {
                        Row(it.optString("title"), it.optString("id"), null, null)
                    },
                    progress = presentation.progress,
                    caption = "امروز",
                )
            }

            // TASKS picks its value and action from the sorted items, but the detail count comes
            // from the section's own completed and total fields rather than from the list.
            RavandWidgetFamily.TASKS -> {
                // In compareBy, false sorts before true, so open tasks come first and are then
                // ordered by "order". Example: orders done 1, open 3 and open 2 sort as open 2,
                // open 3, done 1.
                val sorted = optObjectList(section, "items")
                    // Open tasks first, then in their list order.
                    .sortedWith(
                        compareBy<JSONObject> { it.optBoolean("completed") }
                            .thenBy { it.optInt("order") },
                    )
                // openTasks keeps the sorted order, so next is the open task with the lowest
                // order, which is the one toggle_task targets.
                val openTasks = sorted.filterNot { it.optBoolean("completed") }
                val next = openTasks.firstOrNull()
                // Both the progress and minimal variants show the metric. Any other variant shows
                // the next task's title, or a Persian none-left message when every task is done.
                val value = if (variantId == "tasks_progress" || variantId == "tasks_minimal") {
                    metric
                } else {
                    next?.optString("title") ?: "کاری باقی نمانده"
                }
                // When nothing is open, action and itemId are null and the button opens the app.
                // The caption counts open tasks.
                Content(
                    value = value,
                    detail = "${section.optInt("completed")} از ${section.optInt("total")} انجام شده",
                    actionLabel = if (next == null) "افزودن کار در روند" else "انجام کار اول ✓",
                    action = if (next == null) null else "toggle_task",
                    itemId = next?.optString("id"),
                    rows = sorted.take(5).map {
                        Row(
                            if (it.optBoolean("completed")) "✓  ${it.optString("title")}" else it.optString("title"),
                            it.optString("id"),
                            taskTimeLabel(it),
                            null,
                        )
                    },
                    progress = presentation.progress,
                    caption = "${openTasks.size} مانده",
                )
            }

            // HABITS always shows the metric. The action button completes the first open habit
            // whose target is exactly 1.
            RavandWidgetFamily.HABITS -> {
                // A missing targetValue reads as NaN, which never equals 1.0, so only habits with
                // an explicit target of 1 can be completed from the widget.
                val item = optObjectList(section, "items")
                    .firstOrNull { !it.optBoolean("completed") && it.optDouble("targetValue") == 1.0 }
                Content(
                    value = metric,
                    detail = presentation.meta.orEmpty(),
                    actionLabel = if (item == null) "ثبت عادت در روند" else "انجام ${item.optString("title")}",
                    action = if (item == null) null else "complete_habit",
                    itemId = item?.optString("id"),
                    rows = optObjectList(section, "items").take(3).map {
                        Row(
                            (if (it.optBoolean("completed")) "✓  " else "○  ") + it.optString("title"),
                            it.optString("id"),
                            null,
                            null,
                        )
                    },
                    progress = presentation.progress,
                    caption = "امروز",
                )
            }

            // CALENDAR takes events in the section's given order, so the first event is assumed to
            // be the next one. The calendar_compact variant shows the metric instead.
            RavandWidgetFamily.CALENDAR -> {
                val next = optObjectList(section, "events").firstOrNull()
                val value = if (variantId == "calendar_compact") {
                    metric
                } else {
                    next?.optString("title") ?: "رویدادی نیست"
                }
                Content(
                    value = value,
                    detail = presentation.meta.orEmpty(),
                    actionLabel = "دیدن تقویم",
                    action = null,
                    itemId = null,
                    rows = optObjectList(section, "events").take(3).map {
                        Row(it.optString("title"), it.optString("id"), null, null)
                    },
                    progress = null,
                    caption = "برنامه",
                )
            }

            // FOCUS always shows the metric as its value. The detail and action depend on whether
            // an "active" session object exists and on the variant.
            RavandWidgetFamily.FOCUS -> {
                val active = section.optJSONObject("active")
                // running is false both for a paused session and for no session. The when blocks
                // below check active == null first to tell them apart.
                val running = active?.optString("status") == "active"
                Content(
                    value = metric,
                    detail = when {
                        active == null -> "زمان تمرکز امروز"
                        variantId == "focus_daily" -> "زمان تمرکز امروز"
                        else -> "دور ${active.optInt("round")} از ${active.optInt("totalRounds")}"
                    },
                    actionLabel = when {
                        active == null -> "شروع تمرکز"
                        variantId == "focus_daily" -> "شروع تمرکز"
                        running -> "مکث"
                        else -> "ادامه"
                    },
                    action = when {
                        active == null -> null
                        variantId == "focus_daily" -> null
                        running -> "pause_focus"
                        else -> "resume_focus"
                    },
                    itemId = active?.optString("id"),
                    rows = emptyList(),
                    progress = null,
                    caption = "تمرکز",
                )
            }

            // GOALS reads the "primary" goal. Its next milestone's title, when present, becomes
            // the only row.
            RavandWidgetFamily.GOALS -> {
                val primary = section.optJSONObject("primary")
                val milestone = primary?.optJSONObject("nextMilestone")?.optString("title")
                Content(
                    value = if (variantId == "goals_progress") {
                        metric
                    } else {
                        primary?.optString("title") ?: "هدفی ثبت نشده"
                    },
                    detail = presentation.meta.orEmpty(),
                    actionLabel = "دیدن هدف",
                    action = null,
                    itemId = null,
                    rows = listOfNotNull(milestone?.let { Row(it, null, null, null) }),
                    progress = presentation.progress,
                    caption = "هدف اصلی",
                )
            }

            // In DISCREET privacy mode, NOTES replaces titles with generic text and shows no rows,
            // so pinned note titles never reach the widget or its content description.
            RavandWidgetFamily.NOTES -> {
                val discreet = appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET
                val rows = optObjectList(section, "pinned")
                Content(
                    value = if (discreet) "یادداشت‌های سنجاق‌شده" else rows.firstOrNull()?.optString("title") ?: "یادداشتی نیست",
                    detail = if (discreet) "محتوا پنهان است" else presentation.meta.orEmpty(),
                    actionLabel = "نوشتن در روند",
                    action = null,
                    itemId = null,
                    rows = if (discreet) emptyList() else rows.take(3).map {
                        Row(it.optString("title"), it.optString("id"), null, null)
                    },
                    progress = null,
                    caption = "",
                )
            }

            // WATER shows the logged amount in ml, truncated to an integer (a missing amount reads
            // as NaN and turns into 0). The water_progress variant shows the metric. The button
            // always sends add_water_250 with no item.
            RavandWidgetFamily.WATER -> Content(
                value = if (variantId != "water_progress") "${section.optDouble("amountMl").toInt()} ml" else metric,
                detail = if (section.optDouble("goalMl") > 0) {
                    "هدف روز: ${section.optDouble("goalMl").toInt()} ml"
                } else {
                    "آب ثبت‌شدهٔ امروز"
                },
                actionLabel = "+ ۲۵۰ میلی‌لیتر",
                action = "add_water_250",
                itemId = null,
                rows = listOf(Row("${section.optInt("entryCount")} نوبت ثبت امروز", null, null, null)),
                progress = presentation.progress,
                caption = "آب امروز",
            )

            // FITNESS needs stepAccessStatus "allowed". Otherwise it returns early with a premium
            // or access-check message and no rows or progress.
            RavandWidgetFamily.FITNESS -> {
                val accessStatus = section.optString("stepAccessStatus")
                if (accessStatus != "allowed") {
                    val premiumLocked = section.optBoolean("stepPremiumLocked")
                    return Content(
                        value = if (premiumLocked) "گام‌شمار در پریمیوم" else "در حال بررسی دسترسی",
                        detail = if (premiumLocked) {
                            "ثبت خودکار قدم‌ها با روند پریمیوم در دسترس است"
                        } else {
                            "وضعیت دسترسی قدم‌ها هنوز تأیید نشده است"
                        },
                        actionLabel = "باز کردن روند",
                        action = null,
                        itemId = null,
                        rows = emptyList(),
                        progress = null,
                        caption = if (premiumLocked) "پریمیوم" else "وضعیت دسترسی",
                    )
                }
                // Missing steps, minutes or activity counts read as 0, while a missing step goal
                // or calorie estimate stays null and changes the text shown.
                val steps = section.optInt("steps")
                val goal = optNullableInt(section, "stepGoal")
                // Meters become kilometers. Example: 3460 meters becomes 3.46, shown as "3.5" by
                // oneDecimal.
                val walkedKilometers = section.optDouble("walkMeters", 0.0) / 1_000.0
                val minutes = section.optInt("activeMinutes")
                val calories = optNullableDouble(section, "estimatedCalories")
                // Percent of the step goal, truncated and clamped. Example: 7500 of 10000 gives
                // 75, and 12000 of 10000 gives 100. Without a positive goal, presentation.progress
                // is used instead.
                val goalPercent = if (goal != null && goal > 0) {
                    ((steps.toDouble() * 100.0) / goal.toDouble()).toInt().coerceIn(0, 100)
                } else {
                    presentation.progress
                }
                Content(
                    value = "${formatPersianNumber(steps)} قدم",
                    detail = if (goal != null && goal > 0) {
                        "هدف روزانه ${formatPersianNumber(goal)} قدم"
                    } else {
                        "حرکت امروز"
                    },
                    actionLabel = "دیدن فعالیت",
                    action = null,
                    itemId = null,
                    rows = listOf(
                        Row("مسافت · ${oneDecimal(walkedKilometers)} کیلومتر", null, null, null),
                        Row("زمان فعال · ${formatPersianNumber(minutes)} دقیقه", null, null, null),
                        Row(
                            calories?.let { "کالری · ${formatPersianNumber(it.toInt())}" }
                                ?: "فعالیت‌ها · ${formatPersianNumber(section.optInt("activityCount"))}",
                            null,
                            null,
                            null,
                        ),
                    ),
                    progress = goalPercent,
                    caption = "امروز",
                )
            }

            // WEIGHT reads every figure as nullable so that absent data leaves out its row or text
            // rather than showing 0.
            RavandWidgetFamily.WEIGHT -> {
                val currentKg = optNullableDouble(section, "latestKg")
                val bmi = optNullableDouble(section, "bmi")
                val weeklyDelta = optNullableDouble(section, "weeklyDeltaKg")
                val targetDistance = optNullableDouble(section, "targetDistanceKg")
                val range = optNullableDouble(section, "targetMinKg") to optNullableDouble(section, "targetMaxKg")
                // The trend row reads "target not set" unless the distance and both range bounds
                // exist. A distance of at most 0.01 kg counts as inside the range. Otherwise the
                // distance is shown with one decimal.
                val trend = when {
                    targetDistance == null || range.first == null || range.second == null -> {
                        "هدف · تنظیم نشده"
                    }
                    targetDistance <= 0.01 -> "هدف · در بازهٔ ثبت‌شده"
                    else -> "تا بازهٔ هدف · ${String.format(Locale.US, "%.1f", targetDistance)} کیلو"
                }
                // Locale.US keeps ASCII digits and a dot decimal separator. Example: 72.35 shows
                // as "72.4" or "72.3" depending on binary rounding, and 72.36 shows as "72.4".
                Content(
                    value = currentKg?.let {
                        String.format(Locale.US, "%.1f کیلو", it)
                    } ?: "وزنی ثبت نشده",
                    detail = if (currentKg == null) {
                        "برای شروع، وزن را در روند ثبت کن"
                    } else {
                        "آخرین ثبت وزن"
                    },
                    actionLabel = "ثبت وزن جدید",
                    action = null,
                    itemId = null,
                    rows = listOfNotNull(
                        bmi?.let { Row("BMI  ${String.format(Locale.US, "%.1f", it)}", null, null, null) },
                        weeklyDelta?.let {
                            Row("هفته · ${String.format(Locale.US, "%+.1f", it)} کیلو", null, null, null)
                        },
                        Row(trend, null, null, null),
                    ),
                    progress = null,
                    caption = "امروز",
                )
            }

            // NUTRITION shows the metric plus three macro rows, truncated to whole grams (missing
            // values show 0). The progress bar appears only when a positive calorie goal exists.
            RavandWidgetFamily.NUTRITION -> Content(
                value = metric,
                detail = presentation.meta.orEmpty(),
                actionLabel = "ثبت وعده در روند",
                action = null,
                itemId = null,
                rows = listOf(
                    Row("پروتئین ${section.optDouble("protein").toInt()} گرم", null, null, null),
                    Row("کربوهیدرات ${section.optDouble("carbohydrate").toInt()} گرم", null, null, null),
                    Row("چربی ${section.optDouble("fat").toInt()} گرم", null, null, null),
                ),
                progress = if (section.optDouble("goalCalories") > 0) presentation.progress else null,
                caption = "تغذیه",
            )

            // MEDICATIONS shows a premium or access-check message unless accessStatus is
            // "allowed". Its action label offers the premium screen only when premiumLocked is
            // true.
            RavandWidgetFamily.MEDICATIONS -> {
                if (section.optString("accessStatus") != "allowed") {
                    val locked = section.optBoolean("premiumLocked")
                    return Content(
                        value = if (locked) "با روند پریمیوم" else "در حال بررسی دسترسی",
                        detail = if (locked) {
                            "برنامه دارو و یادآوری‌ها در پریمیوم در دسترس است"
                        } else {
                            "وضعیت پریمیوم هنوز تأیید نشده است"
                        },
                        actionLabel = if (locked) "مشاهده پریمیوم" else "باز کردن روند",
                        action = null,
                        itemId = null,
                        rows = emptyList(),
                        progress = null,
                        caption = "",
                    )
                }
                // Discreet mode hides names, counts and the quick-log action, so no medication
                // detail appears on the home screen.
                val discreet = appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET
                val items = optObjectList(section, "items")
                val nextAction = section.optJSONObject("nextAction")
                val taken = section.optInt("completed")
                val total = section.optInt("total")
                // Each of the first three items gets a marker by status (taken, skipped, anything
                // else open), its name or a generic label, and the scheduled time when it can be
                // parsed. Every row carries toggle_medication.
                val rows = if (discreet) {
                    emptyList()
                } else {
                    items.take(3).map { item ->
                        val marker = when (item.optString("status")) {
                            "taken" -> "✓"
                            "skipped" -> "—"
                            else -> "○"
                        }
                        val timeLabel = medicationTimeLabel(item)
                        Row(
                            "$marker  ${item.optString("name").ifBlank { "دارو" }}" +
                                if (timeLabel == null) "" else "  ·  $timeLabel",
                            item.optString("id").takeIf { it.isNotBlank() },
                            null,
                            "toggle_medication",
                        )
                    }
                }
                // The value is "taken of total". Progress truncates, so 2 of 3 gives 66. Zero
                // scheduled doses gives null, which hides the bar and avoids dividing by zero.
                Content(
                    value = if (discreet) "برنامهٔ دارو" else "$taken از $total",
                    detail = if (discreet) {
                        "جزئیات برای حفظ حریم خصوصی مخفی است"
                    } else if (total == 0) {
                        "دوز زمان‌بندی‌شده‌ای برای امروز نیست"
                    } else {
                        "مصرف‌شدهٔ امروز"
                    },
                    actionLabel = if (!discreet && nextAction != null) "ثبت نوبت بعدی ✓" else "دیدن داروها",
                    action = if (!discreet && nextAction != null) "toggle_medication" else null,
                    itemId = if (!discreet && nextAction != null) nextAction.optString("id") else null,
                    rows = rows,
                    progress = if (!discreet && total != 0) ((taken.toDouble() / total.toDouble()) * 100).toInt() else null,
                    caption = if (discreet) "خصوصی" else "امروز",
                )
            }

            // CYCLE is gated the same way as the other premium families, with its own locked
            // description.
            RavandWidgetFamily.CYCLE -> {
                if (section.optString("accessStatus") != "allowed") {
                    val locked = section.optBoolean("premiumLocked")
                    return Content(
                        value = if (locked) "با روند پریمیوم" else "در حال بررسی دسترسی",
                        detail = if (locked) {
                            "ثبت، تقویم و تاریخچه پریود در پریمیوم در دسترس است"
                        } else {
                            "وضعیت پریمیوم هنوز تأیید نشده است"
                        },
                        actionLabel = if (locked) "مشاهده پریمیوم" else "باز کردن روند",
                        action = null,
                        itemId = null,
                        rows = emptyList(),
                        progress = null,
                        caption = "",
                    )
                }
                // The bleeding, pain and mood values are mapped to Persian labels once here.
                // Unknown or empty values become a not-logged label.
                val discreet = appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET
                val hasCycle = section.optBoolean("hasCycle")
                val cycleDay = optNullableInt(section, "cycleDay")
                val periodDay = optNullableInt(section, "periodDay")
                val bleedingLabel = cycleBleedingLabel(section.optString("bleeding"))
                val painLabel = cyclePainLabel(section.optString("pain"))
                val moodLabel = cycleMoodLabel(section.optString("mood"))
                // The value is chosen in order: discreet, no cycle recorded, period day, cycle
                // day, generic. So a period day takes precedence over the cycle day when both are
                // present.
                return Content(
                    value = if (discreet) {
                        "وضعیت امروز"
                    } else if (!hasCycle) {
                        "چرخه‌ای ثبت نشده"
                    } else if (periodDay != null) {
                        "روز $periodDay پریود"
                    } else if (cycleDay != null) {
                        "روز $cycleDay چرخه"
                    } else {
                        "ثبت روزانه"
                    },
                    detail = if (discreet) {
                        "جزئیات برای حفظ حریم خصوصی مخفی است"
                    } else if (section.optBoolean("hasDayLog")) {
                        "براساس ثبت‌های امروز"
                    } else {
                        "برای امروز هنوز جزئیاتی ثبت نشده"
                    },
                    actionLabel = "ثبت / مشاهدهٔ امروز",
                    action = null,
                    itemId = null,
                    rows = if (discreet) {
                        emptyList()
                    } else {
                        listOf(
                            Row("خونریزی · $bleedingLabel", null, null, null),
                            Row("درد · $painLabel", null, null, null),
                            Row("حال · $moodLabel", null, null, null),
                        )
                    },
                    progress = null,
                    caption = if (discreet) "خصوصی" else "امروز",
                )
            }

            // WELLBEING treats energy and mood as optional scores out of 5 and shows a dash when
            // one is missing.
            RavandWidgetFamily.WELLBEING -> {
                val energy = optNullableInt(section, "energy")
                val mood = optNullableInt(section, "mood")
                val sleepVisible = section.optString("sleepAccessStatus") == "allowed"
                val sleepMinutes = optNullableInt(section, "sleepMinutes")
                // Completion is 100 when both energy and mood are present, 66 when only a check-in
                // flag is set, and 0 otherwise.
                val completionPercent = when {
                    energy != null && mood != null -> 100
                    section.optBoolean("hasCheckIn") -> 66
                    else -> 0
                }
                // Sleep appears only when sleepAccessStatus is "allowed". Example: 450 minutes
                // becomes 7 hours and 30 minutes in the Persian hour and minute abbreviations.
                // Without access the row shows a premium or checking label.
                val sleepValue = if (sleepVisible) {
                    val formattedSleep = sleepMinutes?.let {
                        "${it / 60}س ${it % 60}د"
                    } ?: "—"
                    "خواب $formattedSleep"
                } else {
                    val locked = section.optBoolean("sleepPremiumLocked")
                    if (locked) "خواب · پریمیوم" else "خواب · در حال بررسی"
                }
                Content(
                    value = if (section.optBoolean("hasCheckIn")) "حال امروز ثبت شد" else "امروز چطوری؟",
                    detail = if (section.optBoolean("hasCheckIn")) {
                        "یک نگاه کوتاه به وضعیت امروز"
                    } else {
                        "یک ثبت کوتاه، بدون فشار"
                    },
                    actionLabel = if (section.optBoolean("hasCheckIn")) "به‌روزرسانی حال امروز" else "ثبت حال امروز",
                    action = null,
                    itemId = null,
                    rows = listOf(
                        Row("انرژی ${energy?.let { "$it/5" } ?: "—"}", null, null, null),
                        Row("حال ${mood?.let { "$it/5" } ?: "—"}", null, null, null),
                        Row(sleepValue, null, null, null),
                    ),
                    progress = completionPercent,
                    caption = "امروز",
                )
            }

            // EDUCATION, once allowed, shows the metric and the first three agenda entries as rows
            // that open by id.
            RavandWidgetFamily.EDUCATION -> {
                if (section.optString("accessStatus") != "allowed") {
                    val locked = section.optBoolean("premiumLocked")
                    return Content(
                        value = if (locked) "با روند پریمیوم" else "در حال بررسی دسترسی",
                        detail = if (locked) {
                            "برنامه‌ریزی و پیگیری تحصیل در پریمیوم در دسترس است"
                        } else {
                            "وضعیت پریمیوم هنوز تأیید نشده است"
                        },
                        actionLabel = if (locked) "مشاهده پریمیوم" else "باز کردن روند",
                        action = null,
                        itemId = null,
                        rows = emptyList(),
                        progress = null,
                        caption = "",
                    )
                }
                Content(
                    value = metric,
                    detail = presentation.meta.orEmpty(),
                    actionLabel = "دیدن برنامه درس",
                    action = null,
                    itemId = null,
                    rows = optObjectList(section, "agenda").take(3).map {
                        Row(it.optString("title"), it.optString("id"), null, null)
                    },
                    progress = null,
                    caption = "تحصیل",
                )
            }

            // BOOKS shows the current book's title, or the metric in the books_progress variant.
            // Its detail gives current page of total pages, both read as 0 when missing.
            RavandWidgetFamily.BOOKS -> {
                if (section.optString("accessStatus") != "allowed") {
                    val locked = section.optBoolean("premiumLocked")
                    return Content(
                        value = if (locked) "با روند پریمیوم" else "در حال بررسی دسترسی",
                        detail = if (locked) {
                            "کتابخانه، پیشرفت و آمار مطالعه در پریمیوم در دسترس است"
                        } else {
                            "وضعیت پریمیوم هنوز تأیید نشده است"
                        },
                        actionLabel = if (locked) "مشاهده پریمیوم" else "باز کردن روند",
                        action = null,
                        itemId = null,
                        rows = emptyList(),
                        progress = null,
                        caption = "",
                    )
                }
                val current = section.optJSONObject("current")
                Content(
                    value = if (variantId == "books_progress") {
                        metric
                    } else {
                        current?.optString("title") ?: "کتابی انتخاب نشده"
                    },
                    detail = if (current == null) {
                        "کتاب‌ها"
                    } else {
                        "صفحه ${current.optInt("currentPage")} از ${current.optInt("totalPages")}"
                    },
                    actionLabel = "ثبت مطالعه در روند",
                    action = null,
                    itemId = null,
                    rows = emptyList(),
                    progress = presentation.progress,
                    caption = "مطالعه",
                )
            }

            // TRAVEL, once allowed, combines the next trip, the next reservation and checklist
            // items into its value, rows and quick action.
            RavandWidgetFamily.TRAVEL -> {
                if (section.optString("accessStatus") != "allowed") {
                    val locked = section.optBoolean("premiumLocked")
                    return Content(
                        value = if (locked) "با روند پریمیوم" else "در حال بررسی دسترسی",
                        detail = if (locked) {
                            "برنامه سفر، رزروها و چک‌لیست در پریمیوم در دسترس است"
                        } else {
                            "وضعیت پریمیوم هنوز تأیید نشده است"
                        },
                        actionLabel = if (locked) "مشاهده پریمیوم" else "باز کردن روند",
                        action = null,
                        itemId = null,
                        rows = emptyList(),
                        progress = null,
                        caption = "",
                    )
                }
                val trip = section.optJSONObject("trip")
                val destination = trip?.optString("destination")?.takeIf { it.isNotBlank() }
                val title = trip?.optString("title")?.takeIf { it.isNotBlank() }
                // daysUntil defaults to −1 both when trip is null and when the key is missing.
                // Such a trip falls through to the generic trip-details text.
                val daysUntil = trip?.optInt("daysUntil", -1) ?: -1
                val active = trip?.optBoolean("active") == true
                val nextReservation = section.optJSONObject("nextReservation")
                // The quick action marks the first unpacked checklist item as packed. Rows, by
                // contrast, list the first items whether packed or not.
                val nextItem = optObjectList(section, "checklistItems").firstOrNull { !it.optBoolean("isPacked") }
                // The reservation row, when there is one, comes first. It joins the title (or a
                // label for the type), the start time and the location, and drops any blank parts.
                val rows = buildList {
                    if (nextReservation != null) {
                        val startLabel = dateTimeLabel(nextReservation.optString("startAt"))
                        val type = nextReservation.optString("title")
                            .takeIf { it.isNotBlank() }
                            ?: travelReservationLabel(nextReservation.optString("type"))
                        add(
                            Row(
                                listOf(
                                    type,
                                    startLabel,
                                    nextReservation.optString("location"),
                                ).filter { it.isNotBlank() }.joinToString(" · "),
                                null,
                                null,
                                null,
                            ),
                        )
                    }
                    // Inside buildList, size is the list built so far. With a reservation row this
                    // takes 2 checklist items, otherwise 3, so there are never more than three
                    // rows.
                    optObjectList(section, "checklistItems")
                        .take(3 - size)
                        .forEach { item ->
                            val marker = if (item.optBoolean("isPacked")) "✓  " else "○  "
                            add(
                                Row(
                                    marker + item.optString("title"),
                                    item.optString("id"),
                                    null,
                                    "toggle_travel_checklist",
                                ),
                            )
                        }
                }
                // The value prefers the destination, then the trip title, then a generic next-trip
                // label. The detail checks active before daysUntil, so an active trip never shows
                // a countdown.
                Content(
                    value = destination ?: title ?: "سفر بعدی",
                    detail = when {
                        trip == null -> "برای سفر بعدی برنامه‌ریزی کن"
                        active -> "سفر در جریان است"
                        daysUntil == 0 -> "امروز زمان حرکت است"
                        daysUntil > 0 -> "${formatPersianNumber(daysUntil)} روز تا سفر"
                        else -> "جزئیات سفر"
                    },
                    actionLabel = nextItem?.let { "آماده شد ✓" } ?: "باز کردن سفر",
                    action = nextItem?.let { "toggle_travel_checklist" },
                    itemId = nextItem?.optString("id"),
                    rows = rows,
                    progress = optNullableDouble(section, "readiness")
                        ?.times(100)
                        ?.toInt()
                        ?.coerceIn(0, 100),
                    caption = if (trip == null) "سفر" else "چک‌لیست",
                )
            }

            // BUDGET is gated like the other premium families. Its locked text mentions budgets
            // and financial reports.
            RavandWidgetFamily.BUDGET -> {
                if (section.optString("accessStatus") != "allowed") {
                    val locked = section.optBoolean("premiumLocked")
                    return Content(
                        value = if (locked) "با روند پریمیوم" else "در حال بررسی دسترسی",
                        detail = if (locked) {
                            "بودجه، تعهدات و گزارش‌های مالی در پریمیوم در دسترس است"
                        } else {
                            "وضعیت پریمیوم هنوز تأیید نشده است"
                        },
                        actionLabel = if (locked) "مشاهده پریمیوم" else "باز کردن روند",
                        action = null,
                        itemId = null,
                        rows = emptyList(),
                        progress = null,
                        caption = "",
                    )
                }
                val discreet = appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET
                // budget and remaining stay null when absent and so change which text is chosen.
                // expense falls back to 0.
                val budget = optNullableInt(section, "budget")
                val expense = section.optInt("expense")
                val remaining = optNullableInt(section, "remaining")
                val currency = currencyLabel(section.optString("currencyCode"))
                val categories = optObjectList(section, "categories")
                // Discreet mode replaces all rows with one hidden-details line. Otherwise the
                // first three categories show their spend. With no categories, today's and the
                // month's expense are shown instead.
                val rows = if (discreet) {
                    listOf(Row("جزئیات مالی روی صفحه اصلی مخفی است", null, null, null))
                } else {
                    categories.take(3)
                        .map {
                            val name = it.optString("name").takeIf { value -> value.isNotBlank() } ?: "سایر"
                            Row(
                                "$name · ${compactMoney(it.optInt("spent"))}" +
                                    if (currency.isBlank()) "" else " $currency",
                                null,
                                null,
                                null,
                            )
                        }
                        .ifEmpty {
                            listOf(
                                Row(
                                    "هزینه امروز · ${compactMoney(section.optInt("todayExpense"))}" +
                                        if (currency.isBlank()) "" else " $currency",
                                    null,
                                    null,
                                    null,
                                ),
                                Row(
                                    "هزینه ماه · ${compactMoney(expense)}" +
                                        if (currency.isBlank()) "" else " $currency",
                                    null,
                                    null,
                                    null,
                                ),
                            )
                        }
                }
                // The value shows the remaining amount when present, else the month's expense,
                // each followed by the currency label when that is non-blank. The rate fraction
                // becomes a clamped percentage for the bar.
                return Content(
                    value = when {
                        discreet -> "بودجه ماه"
                        remaining != null -> compactMoney(remaining) + if (currency.isBlank()) "" else " $currency"
                        else -> compactMoney(expense) + if (currency.isBlank()) "" else " $currency"
                    },
                    detail = if (discreet) {
                        "نمای خصوصی"
                    } else if (budget != null) {
                        "مانده از ${compactMoney(budget)}${if (currency.isBlank()) "" else " $currency"}"
                    } else {
                        "هزینه ثبت‌شده این ماه"
                    },
                    actionLabel = "ثبت هزینه در روند",
                    action = null,
                    itemId = null,
                    rows = rows,
                    progress = optNullableDouble(section, "rate")
                        ?.times(100)
                        ?.toInt()
                        ?.coerceIn(0, 100),
                    caption = "این ماه",
                )
            }

            // ALARMS shows the metric. Both its single row and its caption show the same
            // active-alarm count.
            RavandWidgetFamily.ALARMS -> Content(
                value = metric,
                detail = presentation.meta.orEmpty(),
                actionLabel = "دیدن آلارم‌ها",
                action = null,
                itemId = null,
                rows = listOf(Row("${section.optInt("activeCount")} آلارم فعال", null, null, null)),
                progress = null,
                caption = "${section.optInt("activeCount")} فعال",
            )
        }
    }

    // Formats a task's scheduledAt as a time-of-day label ("08:30") in the
    // device zone. Anything unparseable returns null so the row omits the time.
    internal fun taskTimeLabel(item: JSONObject): String? {
        // Falls back to dueAt when no scheduledAt is set; a date-only value
        // cannot be parsed and yields null.
        val raw = item.optString("scheduledAt").takeIf { it.isNotBlank() && it != "null" }
            ?: item.optString("dueAt").takeIf { it.isNotBlank() && it != "null" }
            ?: return null
        // A local date-time without an offset is used as is. A value with an offset, such as
        // +03:30, is first shifted to the device's default zone.
        val local = runCatching { java.time.LocalDateTime.parse(raw) }.getOrNull()
            ?: runCatching {
                java.time.OffsetDateTime.parse(raw)
                    .atZoneSameInstant(java.time.ZoneId.systemDefault())
                    .toLocalDateTime()
            }.getOrNull()
            ?: return null
        // The 24-hour pattern gives, for example, "08:30" or "17:05".
        return local.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
    }

    /**
     * Same parsing as taskTimeLabel, but only scheduledAt is read. A medication without it gets no
     * time suffix in its row.
     */
    private fun medicationTimeLabel(item: JSONObject): String? {
        val raw = item.optString("scheduledAt").takeIf { it.isNotBlank() && it != "null" }
            ?: return null
        val local = runCatching { java.time.LocalDateTime.parse(raw) }.getOrNull()
            ?: runCatching {
                java.time.OffsetDateTime.parse(raw)
                    .atZoneSameInstant(java.time.ZoneId.systemDefault())
                    .toLocalDateTime()
            }.getOrNull()
            ?: return null
        return local.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
    }

    // Raw cycle values are mapped to Persian labels before display.

    private fun cycleBleedingLabel(value: String): String = when (value) {
        "spotting" -> "لکه‌بینی"
        "light" -> "کم"
        "medium" -> "متوسط"
        "heavy" -> "زیاد"
        "unspecified" -> "ثبت شده"
        else -> "ثبت نشده"
    }

    /**
     * Pain levels map to low, medium and high labels. Anything else, including an empty string,
     * reads as not logged.
     */
    private fun cyclePainLabel(value: String): String = when (value) {
        "mild" -> "کم"
        "moderate" -> "متوسط"
        "severe" -> "زیاد"
        else -> "ثبت نشده"
    }

    /**
     * Known moods map to Persian words. "other" reads as logged, and any unknown value reads as
     * not logged.
     */
    private fun cycleMoodLabel(value: String): String = when (value) {
        "happy" -> "خوب"
        "calm" -> "آرام"
        "energetic" -> "پرانرژی"
        "low" -> "کم‌حال"
        "anxious" -> "مضطرب"
        "sad" -> "غمگین"
        "irritable" -> "تحریک‌پذیر"
        "sensitive" -> "حساس"
        "other" -> "ثبت شده"
        else -> "ثبت نشده"
    }

    // Formats an ISO date-time ("2026-07-12T14:30:00" or with offset) into a
    // short "14:30" label for travel reservations.
    private fun dateTimeLabel(raw: String): String {
        // Returns an empty string rather than null, so the reservation row's blank filter simply
        // drops a missing or unparseable start time.
        if (raw.isBlank() || raw == "null") return ""
        val local = runCatching { java.time.LocalDateTime.parse(raw) }.getOrNull()
            ?: runCatching {
                java.time.OffsetDateTime.parse(raw)
                    .atZoneSameInstant(java.time.ZoneId.systemDefault())
                    .toLocalDateTime()
            }.getOrNull()
            ?: return ""
        return local.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
    }

    /**
     * Used only when a reservation has no title of its own. Unknown types fall back to a generic
     * reservation label.
     */
    private fun travelReservationLabel(type: String): String = when (type) {
        "flight" -> "پرواز"
        "hotel" -> "اقامت"
        "train" -> "قطار"
        "bus" -> "اتوبوس"
        "car" -> "خودرو"
        "activity" -> "برنامه"
        else -> "رزرو"
    }

    /**
     * Formats with the fa-IR locale's number format, so digits and grouping follow that locale.
     * Example: 12500 comes out grouped into thousands.
     */
    private fun formatPersianNumber(value: Int): String =
        java.text.NumberFormat.getNumberInstance(Locale("fa", "IR")).format(value.toLong())

    /**
     * Always uses Locale.US, so this output has ASCII digits and a dot, unlike
     * formatPersianNumber.
     */
    private fun oneDecimal(value: Double): String =
        String.format(Locale.US, "%.1f", value)

    /**
     * Scales an amount into billions, millions or thousands with a Persian unit word. Negative
     * values get a minus-sign character in front.
     */
    private fun compactMoney(value: Int): String {
        val absolute = abs(value)
        val sign = if (value < 0) "−" else ""
        return when {
            // Example: 2500000 gives "2.5" plus the million word. Billions and millions keep one
            // decimal.
            absolute >= 1_000_000_000 ->
                "$sign${oneDecimal(absolute / 1_000_000_000.0)} میلیارد"
            absolute >= 1_000_000 ->
                "$sign${oneDecimal(absolute / 1_000_000.0)} میلیون"
            // Thousands use integer division, so 45300 shows as 45 plus the thousand word, and the
            // 300 is dropped.
            absolute >= 1_000 ->
                "$sign${formatPersianNumber(absolute / 1_000)} هزار"
            else -> "$sign${formatPersianNumber(absolute)}"
        }
    }

    /**
     * The code is trimmed and uppercased before matching. Blank gives no label, so callers add no
     * suffix. Toman aliases, rial, dollar and euro get Persian names, and any other code is shown
     * uppercased as it is.
     */
    private fun currencyLabel(code: String): String =
        when (code.trim().uppercase(Locale.ROOT)) {
            "" -> ""
            "IRT", "TOMAN", "TOMANS" -> "تومان"
            "IRR" -> "ریال"
            "USD" -> "دلار"
            "EUR" -> "یورو"
            else -> code.uppercase(Locale.ROOT)
        }
}
