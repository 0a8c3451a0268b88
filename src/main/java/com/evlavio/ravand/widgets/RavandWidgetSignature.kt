/*
 * Draws a small square pictogram for a widget family and returns it as a new bitmap. The look
 * depends on a JSON section, an optional progress percent and the appearance settings. render
 * sizes the bitmap by family and screen density, then scales the canvas so all drawing uses 64x64
 * units. It builds three paints from the family palette and branches on the family to draw shapes
 * that reflect counts, rates or privacy mode. The private helpers default to the accent stroke
 * paint, so a shape uses the accent colour unless a muted or soft paint is passed.
 */
package com.evlavio.ravand.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.time.LocalDate
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object RavandWidgetSignature {

  /**
   * Each call allocates a fresh bitmap and fresh paints. A null section reads as zero or absent in
   * every branch, giving an empty-state pictogram.
   */
  fun render(
    context: Context,
    family: RavandWidgetFamily,
    section: JSONObject?,
    progress: Int?,
    appearance: RavandWidgetAppearance
  ): Bitmap {
    // Density is clamped to 1..2, so the bitmap is at most 224 px for FOCUS and 128 px otherwise.
    // For example, density 3 is treated as 2.
    val density = context.resources.displayMetrics.density.coerceIn(1f, 2f)
    val size = (if (family == RavandWidgetFamily.FOCUS) 112 else 64) * density
    // The size is truncated to whole pixels, and the scale below divides by the same side. For
    // example, FOCUS at density 1.5 gives 168 px and a scale of 2.625.
    val side = size.toInt()
    val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Drawing below uses a 64x64 coordinate space.
    canvas.scale(side / 64f, side / 64f)
    // Colours depend on both the family and the dark mode resolved from themeMode.
    val palette = WidgetPalette.forFamily(family, RavandWidgetArtwork.resolveDarkMode(context, appearance.themeMode))
    // Paint's default style is FILL, so this base paint fills shapes; only copies that switch to
    // STROKE draw outlines.
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = palette.accent
      strokeWidth = 3.2f
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    // Copies inherit width, cap and join; only the colour changes.
    val fill = Paint(stroke).apply { color = palette.accentSoft }
    val muted = Paint(stroke).apply { color = palette.track }
    // FOCUS has no background tile. Every other family gets a soft rounded tile, so soft-filled
    // shapes blend into it.
    if (family != RavandWidgetFamily.FOCUS) canvas.drawRoundRect(0f, 0f, 64f, 64f, 15f, 15f, fill)
    when (family) {
      RavandWidgetFamily.TODAY -> {
        val total = section?.optInt("totalTasks") ?: 0
        val habits = section?.optInt("totalHabits") ?: 0
        val done = (section?.optInt("completedTasks") ?: 0) + (section?.optInt("completedHabits") ?: 0)
        // Tasks and habits share at most four rows. For example, 3 tasks and 2 habits give 4 rows,
        // and 3 completed items light the first three rows.
        renderTicks(stroke, muted, canvas, min(total + habits, 4), done)
      }
      // The raw counts are passed through, and renderTicks caps the row count.
      RavandWidgetFamily.TASKS -> renderTicks(stroke, muted, canvas, section?.optInt("total") ?: 0, section?.optInt("completed") ?: 0)
      RavandWidgetFamily.HABITS -> {
        val total = (section?.optInt("total") ?: 0).coerceIn(0, 4)
        val done = (section?.optInt("completed") ?: 0).coerceIn(0, total)
        // Four dots: done ones are accent, pending ones muted, unused ones soft. For example,
        // total 3 and done 1 gives accent, muted, muted, soft.
        repeat(4) { index -> renderCircle(stroke, canvas, 17f + index * 10f, 32f, 4f, when { index < done -> stroke; index < total -> muted; else -> fill }) }
        renderLine(stroke, canvas, 17f, 43f, 47f, 43f, muted)
      }
      RavandWidgetFamily.CALENDAR -> {
        val frame = Paint(stroke).apply { style = Paint.Style.STROKE }
        canvas.drawRoundRect(13f, 14f, 51f, 50f, 6f, 6f, frame)
        renderBar(stroke, canvas, 13f, 14f, 38f, 7f)
        // The day number comes from the device clock at render time, so a stale bitmap shows an
        // old date.
        renderText(stroke, canvas, LocalDate.now().dayOfMonth.toString(), 32f, 42f)
      }
      RavandWidgetFamily.FOCUS -> {
        val active = section?.optJSONObject("active")
        val duration = active?.optInt("phaseDurationSeconds")?.coerceAtLeast(1) ?: 1
        val remaining = active?.optInt("remainingSeconds")?.coerceIn(0, duration) ?: 0
        // Progress is the elapsed share of the phase. For example, a 1500 s phase with 300 s left
        // gives 0.8, a 288° sweep. With no active session the sweep is 0.
        val progressValue = if (active == null) 0f else 1f - remaining.toFloat() / duration
        val track = Paint(muted).apply { style = Paint.Style.STROKE; strokeWidth = 6f }
        val indicator = Paint(stroke).apply { style = Paint.Style.STROKE; strokeWidth = 6f }
        val arc = RectF(7f, 7f, 57f, 57f)
        // Both arcs start at the top (-90°) and run clockwise; the full-circle track is drawn
        // first so the indicator sits over it.
        canvas.drawArc(arc, -90f, 360f, false, track)
        canvas.drawArc(arc, -90f, progressValue * 360f, false, indicator)
        renderCircle(stroke, canvas, 32f, 32f, 4f)
      }
      RavandWidgetFamily.GOALS -> {
        val rate = section?.optJSONObject("primary")?.optDouble("rate") ?: 0.0
        // The rate is a fraction scaled to a truncated percent; renderArc clamps it to 0..100.
        renderArc(muted, stroke, canvas, (rate * 100).toInt())
        renderCircle(stroke, canvas, 32f, 32f, 4f)
      }
      RavandWidgetFamily.NOTES -> {
        val frame = Paint(stroke).apply { style = Paint.Style.STROKE }
        canvas.drawRoundRect(16f, 11f, 48f, 53f, 3f, 3f, frame)
        renderLine(stroke, canvas, 23f, 26f, 41f, 26f)
        renderLine(stroke, canvas, 23f, 34f, 39f, 34f)
        renderLine(stroke, canvas, 23f, 42f, 34f, 42f)
      }
      RavandWidgetFamily.WATER -> {
        val value = progress?.coerceIn(0, 100) ?: 0
        val glass = Path().apply { moveTo(21f, 13f); lineTo(18f, 46f); quadTo(32f, 55f, 46f, 46f); lineTo(43f, 13f); close() }
        canvas.drawPath(glass, Paint(stroke).apply { style = Paint.Style.STROKE })
        // The fill rises up to 28 units from y 48. For example, 50 percent puts its top at 34.
        if (value > 0) canvas.drawRoundRect(23f, 48f - 28f * value / 100f, 41f, 48f, 4f, 4f, stroke)
      }
      RavandWidgetFamily.FITNESS -> {
        val steps = section?.optInt("steps") ?: 0
        val goal = section?.optInt("stepGoal") ?: 0
        // The percent may exceed 100 and is clamped in renderArc. A zero goal skips the division
        // and draws a plain muted ring.
        if (goal > 0) renderArc(muted, stroke, canvas, (steps * 100.0 / goal).toInt(), 8f) else renderRing(stroke, canvas, 32f, 32f, 23f, muted)
        renderCircle(stroke, canvas, 27f, 28f, 3.2f)
        renderCircle(stroke, canvas, 37f, 34f, 3.2f)
        renderLine(stroke, canvas, 26f, 33f, 29f, 39f)
        renderLine(stroke, canvas, 36f, 39f, 39f, 44f)
        val hourly: JSONArray? = section?.optJSONArray("hourlySteps")
        if (hourly != null && hourly.length() > 0) {
          // Array entries are taken as hourly step counts by index. A missing or non-numeric entry
          // reads as 0.
          val samples = (0 until hourly.length()).map { hourly.optInt(it) }
          // The floor of 1 keeps the division safe when all samples are zero.
          val maximum = samples.maxOrNull()?.coerceAtLeast(1) ?: 1
          listOf(0, 4, 8, 12, 16, 20).forEachIndexed { index, hour ->
            val value = if (hour < samples.size) samples[hour] else 0
            // Bar height runs from 2 to 9 units relative to the busiest hour. For example, 450
            // against a maximum of 900 gives 5.5. Bars are bottom-aligned at y 52.
            val height = 2f + 7f * value / maximum
            renderBar(stroke, canvas, 14f + index * 6f, 52f - height, 3f, height, if (value > 0) stroke else muted)
          }
        }
      }
      RavandWidgetFamily.WEIGHT -> {
        renderBar(stroke, canvas, 14f, 48f, 36f, 3f, muted)
        // An absent or null deltaKg counts as no change, giving a flat line at y 33.
        val delta = if (section?.has("deltaKg") == true && !section.isNull("deltaKg")) section.optDouble("deltaKg") else 0.0
        val y = when { delta > 0 -> 24f; delta < 0 -> 43f; else -> 33f }
        renderLine(stroke, canvas, 17f, 34f, 32f, 34f)
        renderLine(stroke, canvas, 32f, 34f, 47f, y)
        renderCircle(stroke, canvas, 47f, y, 2.5f)
      }
      RavandWidgetFamily.NUTRITION -> {
        val protein = (section?.optDouble("protein") ?: 0.0).toFloat()
        val carbs = (section?.optDouble("carbohydrate") ?: 0.0).toFloat()
        val fat = (section?.optDouble("fat") ?: 0.0).toFloat()
        val values = floatArrayOf(protein, carbs, fat); val total = values.sum()
        renderBar(stroke, canvas, 12f, 29f, 40f, 8f, muted)
        var x = 12f
        values.forEachIndexed { index, value ->
          val width = if (total > 0f) value * 40f / total else 0f
          if (width > 0f) {
            // Alpha steps down 255, 190, 125 so adjacent segments stay distinguishable in one hue.
            val segment = Paint(stroke).apply { alpha = 255 - index * 65 }
            renderBar(stroke, canvas, x, 29f, width, 8f, segment)
          }
          x += width
        }
        // These three legend dots use the same three paints as the macro order.
        renderCircle(stroke, canvas, 16f, 45f, 2f)
        renderCircle(stroke, canvas, 25f, 45f, 2f, muted)
        renderCircle(stroke, canvas, 34f, 45f, 2f, fill)
      }
      RavandWidgetFamily.MEDICATIONS -> {
        // Discreet mode replaces the dose count with a generic capsule outline.
        if (appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET) {
          val capsule = Paint(stroke).apply { style = Paint.Style.STROKE }
          canvas.drawRoundRect(19f, 26f, 45f, 39f, 6f, 6f, capsule)
          renderLine(stroke, canvas, 32f, 26f, 32f, 39f)
        } else {
          val pills = (section?.optInt("total") ?: 0).coerceIn(0, 3)
          val taken = (section?.optInt("completed") ?: 0).coerceIn(0, pills)
          repeat(pills) { index ->
            val x = 10f + index * 16f
            canvas.drawRoundRect(x, 27f, x + 21f, 37f, 5f, 5f, if (index < taken) stroke else muted)
            renderLine(stroke, canvas, x + 15.5f, 27f, x + 15.5f, 37f, fill)
          }
        }
      }
      RavandWidgetFamily.CYCLE -> {
        renderRing(stroke, canvas, 32f, 32f, 19f, muted)
        renderRing(stroke, canvas, 32f, 32f, 11f)
        val active = section?.optBoolean("hasCycle") == true
        // The centre dot is shown only when a cycle exists and the view is not discreet.
        if (active && appearance.privacyMode != RavandWidgetPrivacyMode.DISCREET) renderCircle(stroke, canvas, 32f, 32f, 3f)
      }
      RavandWidgetFamily.WELLBEING -> {
        // Without a check-in the score is -1, leaving all bars muted. The bars light at energy 3,
        // 6 and 9; for example, energy 7 lights two bars.
        val score = if (section?.optBoolean("hasCheckIn") == true && !section.isNull("energy")) section.optInt("energy").coerceIn(0, 10) else -1
        for (index in 0 until 3) {
          val height = 11f + index * 8f
          renderBar(stroke, canvas, 15f + index * 12f, 48f - height, 7f, height, if (score >= (index + 1) * 3) stroke else muted)
        }
      }
      RavandWidgetFamily.EDUCATION -> {
        renderLine(stroke, canvas, 11f, 24f, 32f, 15f)
        renderLine(stroke, canvas, 32f, 15f, 53f, 24f)
        renderLine(stroke, canvas, 11f, 24f, 32f, 33f)
        renderLine(stroke, canvas, 53f, 24f, 32f, 33f)
        renderBar(stroke, canvas, 19f, 42f, 26f, 3f)
      }
      RavandWidgetFamily.BOOKS -> {
        val progressValue = section?.optJSONObject("current")?.optDouble("progress") ?: 0.0
        renderLine(stroke, canvas, 32f, 16f, 32f, 49f)
        renderLine(stroke, canvas, 32f, 19f, 13f, 16f)
        renderLine(stroke, canvas, 32f, 19f, 51f, 16f)
        renderLine(stroke, canvas, 13f, 16f, 13f, 44f)
        renderLine(stroke, canvas, 51f, 16f, 51f, 44f)
        renderLine(stroke, canvas, 13f, 44f, 32f, 49f)
        renderLine(stroke, canvas, 51f, 44f, 32f, 49f)
        // Progress is a fraction. For example, 0.45 becomes 45 percent, a bar 12.6 of 28 units
        // wide.
        renderBar(stroke, canvas, 18f, 52f, 28f * (100 * progressValue).toInt().coerceIn(0, 100) / 100f, 2f)
      }
      RavandWidgetFamily.TRAVEL -> {
        renderCircle(stroke, canvas, 13f, 47f, 4f); renderCircle(stroke, canvas, 50f, 18f, 4f)
        val route = Paint(stroke).apply { strokeWidth = 2.2f }
        renderLine(stroke, canvas, 20f, 44f, 28f, 39f, route); renderLine(stroke, canvas, 32f, 35f, 40f, 28f, route)
        renderLine(stroke, canvas, 31f, 31f, 39f, 25f); renderLine(stroke, canvas, 35f, 28f, 34f, 23f); renderLine(stroke, canvas, 35f, 28f, 40f, 29f)
        val totalItems = section?.optInt("checklistTotal") ?: 0
        val packed = section?.optInt("checklistPacked") ?: 0
        // At most three checklist dots are shown, and those at an index below the packed count are
        // lit.
        repeat(min(totalItems, 3)) { index -> renderCircle(stroke, canvas, 18f + index * 9f, 55f, 2.3f, if (index < packed) stroke else muted) }
      }
      RavandWidgetFamily.BUDGET -> {
        // Discreet mode draws a filled rounded body with an arched outline above it, and no
        // amounts.
        if (appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET) {
          canvas.drawRoundRect(18f, 29f, 46f, 48f, 5f, 5f, stroke)
          canvas.drawArc(RectF(24f, 16f, 40f, 40f), 180f, 180f, false, Paint(stroke).apply { style = Paint.Style.STROKE; strokeWidth = 4f })
        } else {
          // The ring here uses the progress argument, not a field of the section.
          renderArc(muted, stroke, canvas, (progress ?: 0).coerceIn(0, 100), 9f)
          val categories = section?.optJSONArray("categories")
          repeat(min(categories?.length() ?: 0, 3)) { index ->
            val category = categories?.optJSONObject(index)
            // A missing or null rate reads as 0 and leaves only the muted track. Otherwise the
            // rate is clamped to 0..1.
            val rate = if (category?.has("rate") == true && !category.isNull("rate")) category.optDouble("rate").coerceIn(0.0, 1.0).toFloat() else 0f
            // Up to three category rows sit at y 47, 51 and 55.
            val y = 47f + index * 4f
            renderBar(stroke, canvas, 18f, y, 28f, 2.1f, muted)
            if (rate > 0f) renderBar(stroke, canvas, 18f, y, 28f * rate, 2.1f)
          }
        }
      }
      RavandWidgetFamily.ALARMS -> {
        renderRing(stroke, canvas, 32f, 33f, 17f)
        renderLine(stroke, canvas, 32f, 33f, 32f, 23f)
        renderLine(stroke, canvas, 32f, 33f, 40f, 36f)
        renderLine(stroke, canvas, 18f, 17f, 24f, 11f)
        renderLine(stroke, canvas, 46f, 17f, 40f, 11f)
      }
    }
    return bitmap
  }

  /**
   * In the helpers, stroke only supplies the default paint.
   */
  private fun renderLine(
    stroke: Paint,
    canvas: Canvas,
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    paint: Paint = stroke
  ) {
    canvas.drawLine(startX, startY, endX, endY, paint)
  }

  private fun renderCircle(
    stroke: Paint,
    canvas: Canvas,
    x: Float,
    y: Float,
    radius: Float,
    paint: Paint = stroke
  ) {
    canvas.drawCircle(x, y, radius, paint)
  }

  private fun renderRing(
    stroke: Paint,
    canvas: Canvas,
    x: Float,
    y: Float,
    radius: Float,
    paint: Paint = stroke
  ) {
    // The paint is copied before switching to STROKE, so the caller's paint keeps drawing filled
    // shapes.
    canvas.drawCircle(x, y, radius, Paint(paint).apply { style = Paint.Style.STROKE })
  }

  private fun renderBar(
    stroke: Paint,
    canvas: Canvas,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    paint: Paint = stroke
  ) {
    // A corner radius of half the height gives the bar pill-shaped ends.
    canvas.drawRoundRect(x, y, x + width, y + height, height / 2f, height / 2f, paint)
  }

  private fun renderText(
    stroke: Paint,
    canvas: Canvas,
    text: String,
    x: Float,
    y: Float,
    size: Float = 18f
  ) {
    // y is the text baseline, and the text is centred horizontally on x.
    canvas.drawText(text, x, y, Paint(stroke).apply { textSize = size; textAlign = Paint.Align.CENTER; isFakeBoldText = true })
  }

  private fun renderArc(
    track: Paint,
    stroke: Paint,
    canvas: Canvas,
    percent: Int,
    inset: Float = 12f
  ) {
    // The inset sets the ring size; the default of 12 gives a 40x40 box centred in the 64-unit
    // space.
    val rect = RectF(inset, inset, 64f - inset, 64f - inset)
    val grey = Paint(track).apply { style = Paint.Style.STROKE; strokeWidth = 5f }
    val color = Paint(stroke).apply { style = Paint.Style.STROKE; strokeWidth = 5f }
    canvas.drawArc(rect, -90f, 360f, false, grey)
    // The sweep is proportional to the clamped percent. For example, 37 gives 133.2°.
    if (percent > 0) canvas.drawArc(rect, -90f, 360f * percent.coerceIn(0, 100) / 100f, false, color)
  }

  private fun renderTicks(stroke: Paint, muted: Paint, canvas: Canvas, total: Int, done: Int) {
    // At least one row is always drawn, even when total is zero or negative, and at most four. A
    // done count above the row count simply lights every row.
    val rows = min(total.coerceAtLeast(1), 4)
    repeat(rows) { index ->
      val y = 16f + index * 11f
      renderCircle(stroke, canvas, 17f, y, 3.3f, if (index < done) stroke else muted)
      // The first row's bar is longer (22 units versus 15).
      renderBar(stroke, canvas, 26f, y - 2f, if (index == 0) 22f else 15f, 3f, if (index < done) stroke else muted)
    }
  }
}
