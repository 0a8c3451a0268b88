/*
 * Draws a widget card for a given family and size into an ARGB bitmap using only Canvas calls, so
 * the result can be handed to a remote view as an image. render turns the requested dp size into a
 * clamped pixel size, resolves light or dark mode, picks a palette and paints the card background.
 * It then blends a progress value between the previous and current snapshot. Five families take a
 * flagship path that adds a backdrop, an illustration and copy; the rest get an illustration in a
 * left zone beside right-aligned text. All text is laid out right to left with StaticLayout in one
 * font that is loaded once and cached in a shared volatile field.
 */
package com.evlavio.ravand.widgets

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import io.flutter.FlutterInjector
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object RavandWidgetArtwork {
    /**
     * Asset path passed straight to the AssetManager when looking the font up through the Flutter
     * loader fails; typeface uses it as the second of its three attempts.
     */
    private const val FONT_ASSET = "flutter_assets/assets/fonts/iranyekan_pro/IRANYekanPro-VF.ttf"

    /**
     * Holds the font after the first typeface call so later renders skip asset loading. It is
     * volatile so a value written on one thread is seen on others; two threads racing on first use
     * may both load, and whichever writes last is kept.
     */
    @Volatile
    private var cachedTypeface: Typeface? = null

    /**
     * AUTOMATIC follows the system night flag in the context's current configuration, so the same
     * widget can render differently after the device theme changes; LIGHT and DARK ignore the
     * configuration.
     */
    fun resolveDarkMode(context: Context, mode: RavandWidgetThemeMode): Boolean = when (mode) {
        RavandWidgetThemeMode.LIGHT -> false
        RavandWidgetThemeMode.DARK -> true
        RavandWidgetThemeMode.AUTOMATIC -> {
            // Only the night bits of uiMode are compared, so the other bits packed into the same
            // int never affect the result.
            val current = context.resources.configuration.uiMode
            (current and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
    }

    fun render(
        context: Context,
        family: RavandWidgetFamily,
        variantId: String,
        size: WidgetSize,
        appearance: RavandWidgetAppearance,
        presentation: WidgetPresentation,
        snapshot: RavandWidgetSnapshot?,
        previousSnapshot: RavandWidgetSnapshot? = null,
        transitionFraction: Float = 1f,
        pulse: Float = 0f,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap {
        // Density is clamped to 1..1.5, which caps how many pixels each dp gets. For example, a
        // 2.75 density screen renders at 1.5 px per dp, and a 0.75 density screen at 1 px per dp.
        val displayScale = context.resources.displayMetrics.density.coerceIn(1f, 1.5f)
        // The width is at least 96 dp before scaling and at most 640 px after. For example,
        // widthDp 160 at scale 1.5 gives 240 px, while widthDp 500 gives 750, which is capped to
        // 640.
        val width = (widthDp.coerceAtLeast(96) * displayScale).toInt().coerceAtMost(640)
        // The height follows the same rule with a 72 dp floor and a 480 px cap, so the bitmap's
        // aspect ratio can differ from the requested one when only one side is clamped.
        val height = (heightDp.coerceAtLeast(72) * displayScale).toInt().coerceAtMost(480)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val isDark = resolveDarkMode(context, appearance.themeMode)
        val palette = WidgetPalette.forFamily(family, isDark)
        // scaleX is the real pixels-per-dp after clamping, measured against the requested (not
        // floored) dp width. For example, widthDp 500 capped to 640 px gives 1.28; widthDp 50
        // floored to 96 dp at scale 1.5 gives 144 / 50 = 2.88.
        val scaleX = width.toFloat() / widthDp.coerceAtLeast(1)
        val scaleY = height.toFloat() / heightDp.coerceAtLeast(1)
        // The smaller of the two axis scales drives every dp measurement below, so fixed-size
        // shapes and text fit the tighter axis.
        val scale = minOf(scaleX, scaleY)
        val card = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // The background is painted first because every later layer draws over it. The 22 dp
        // corner radius is the card's outer shape.
        drawBackground(canvas, card, 22f.dp(scale), palette, family, pulse)

        // This is computed once and shared by the backdrop and the illustration, so both show the
        // same animated value for this frame.
        val progress = interpolatedProgress(family, snapshot, previousSnapshot, transitionFraction, presentation.progress)
        val typeface = typeface(context)
        // Only these five families take the flagship composition; every other family falls through
        // to the signature-and-content layout below.
        val flagship = family in setOf(
            RavandWidgetFamily.WATER,
            RavandWidgetFamily.FOCUS,
            RavandWidgetFamily.FITNESS,
            RavandWidgetFamily.TASKS,
            RavandWidgetFamily.TODAY,
        )
        // The flagship path draws its own copy and returns early, so drawSignature and drawContent
        // never run for these families.
        if (flagship) {
            drawFlagshipComposition(
                canvas = canvas,
                family = family,
                variantId = variantId,
                presentation = presentation,
                palette = palette,
                size = size,
                scale = scale,
                width = width,
                height = height,
                appearance = appearance,
                snapshot = snapshot,
                progress = progress,
                typeface = typeface,
                pulse = pulse,
            )
            return bitmap
        }
        // The left zone that holds the illustration. COMPACT uses a tighter 8 dp inset and 44% of
        // the width; MEDIUM and LARGE share a 10 dp inset and 39%.
        val signatureZone = when (size) {
            WidgetSize.COMPACT -> RectF(
                8f.dp(scale),
                8f.dp(scale),
                width * 0.44f,
                height - 8f.dp(scale),
            )
            WidgetSize.MEDIUM -> RectF(
                10f.dp(scale),
                10f.dp(scale),
                width * 0.39f,
                height - 10f.dp(scale),
            )
            WidgetSize.LARGE -> RectF(
                10f.dp(scale),
                10f.dp(scale),
                width * 0.39f,
                height - 10f.dp(scale),
            )
        }
        // The illustration is drawn before the text, so text painted afterwards sits above it
        // wherever the two overlap.
        drawSignature(canvas, family, variantId, signatureZone, palette, progress, snapshot, size, scale)
        drawContent(canvas, family, presentation, palette, size, scale, width, height, appearance, snapshot, typeface)
        return bitmap
    }

    /**
     * Paints the rounded card with a diagonal gradient, then a soft accent glow to the left whose
     * strength follows pulse, plus a faint outline ring for two families.
     */
    private fun drawBackground(
        canvas: Canvas,
        rect: RectF,
        radius: Float,
        palette: WidgetPalette,
        family: RavandWidgetFamily,
        pulse: Float,
    ) {
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs from the top-right corner to the bottom-left one, so
            // backgroundStart sits at the top right.
            shader = LinearGradient(
                rect.right,
                rect.top,
                rect.left,
                rect.bottom,
                palette.backgroundStart,
                palette.backgroundEnd,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint)

        // The glow radius is 48% of the card's longer side. For example, a 240 × 160 card gives a
        // radius of 115.2.
        val atmosphereRadius = maxOf(rect.width(), rect.height()) * 0.48f
        val atmospherePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                rect.left + rect.width() * 0.16f,
                rect.top + rect.height() * 0.52f,
                atmosphereRadius,
                intArrayOf(
                    Color.argb(
                        (28 + pulse * 38).toInt(),
                        Color.red(palette.accent),
                        Color.green(palette.accent),
                        Color.blue(palette.accent),
                    ),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(
            rect.left + rect.width() * 0.16f,
            rect.centerY(),
            atmosphereRadius,
            atmospherePaint,
        )

        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A very faint (alpha 20) one-pixel accent stroke, drawn only for the two families
            // checked next.
            color = Color.argb(20, Color.red(palette.accent), Color.green(palette.accent), Color.blue(palette.accent))
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        if (family == RavandWidgetFamily.FOCUS || family == RavandWidgetFamily.WELLBEING) {
            // The ring shares the glow's center and sits at 55% of its radius.
            canvas.drawCircle(rect.left + rect.width() * 0.16f, rect.centerY(), atmosphereRadius * 0.55f, accentPaint)
        }
    }

    /**
     * Draws a flagship family in three layers: a full-card backdrop, an illustration in the left
     * zone, then text on the right. Each layer chooses its drawing by family.
     */
    private fun drawFlagshipComposition(
        canvas: Canvas,
        family: RavandWidgetFamily,
        variantId: String,
        presentation: WidgetPresentation,
        palette: WidgetPalette,
        size: WidgetSize,
        scale: Float,
        width: Int,
        height: Int,
        appearance: RavandWidgetAppearance,
        snapshot: RavandWidgetSnapshot?,
        progress: Float,
        typeface: Typeface,
        pulse: Float,
    ) {
        val card = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // The else branches never run when this is called from render, which only sends the five
        // flagship families, but they are needed to make the when over the enum exhaustive.
        when (family) {
            RavandWidgetFamily.WATER -> drawWaterAtmosphere(canvas, card, palette, progress, pulse, scale, snapshot)
            RavandWidgetFamily.FOCUS -> drawFocusAtmosphere(canvas, card, palette, pulse, scale)
            RavandWidgetFamily.FITNESS -> drawFitnessAtmosphere(canvas, card, palette, progress, scale)
            RavandWidgetFamily.TASKS -> drawTasksAtmosphere(canvas, card, palette, progress, scale)
            RavandWidgetFamily.TODAY -> drawTodayAtmosphere(canvas, card, palette, progress, scale)
            else -> Unit
        }

        // The flagship zone starts 8 dp from the left and 7 dp from the top and bottom. It is a
        // little wider than the generic zone: 46% of the width for COMPACT and 47% otherwise.
        val zone = when (size) {
            WidgetSize.COMPACT -> RectF(8f.dp(scale), 7f.dp(scale), width * 0.46f, height - 7f.dp(scale))
            WidgetSize.MEDIUM -> RectF(8f.dp(scale), 7f.dp(scale), width * 0.47f, height - 7f.dp(scale))
            WidgetSize.LARGE -> RectF(8f.dp(scale), 7f.dp(scale), width * 0.47f, height - 7f.dp(scale))
        }
        when (family) {
            RavandWidgetFamily.WATER -> drawWaterGlass(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.FOCUS -> drawFocusRing(canvas, zone, palette, progress, snapshot, scale)
            RavandWidgetFamily.FITNESS -> drawSteps(canvas, zone, palette, progress, snapshot, scale)
            RavandWidgetFamily.TASKS -> drawTaskStack(canvas, zone, palette, progress, snapshot, scale)
            RavandWidgetFamily.TODAY -> drawDayOrb(canvas, zone, palette, progress, scale)
            else -> Unit
        }

        drawFlagshipCopy(canvas, family, presentation, palette, size, scale, width, height, appearance, snapshot, typeface)
    }

    /**
     * Stacks an accent rail, eyebrow, metric, title, meta and, on LARGE only, bullet rows down the
     * right side. A running y cursor moves each block below the previous one.
     */
    private fun drawFlagshipCopy(
        canvas: Canvas,
        family: RavandWidgetFamily,
        presentation: WidgetPresentation,
        palette: WidgetPalette,
        size: WidgetSize,
        scale: Float,
        width: Int,
        height: Int,
        appearance: RavandWidgetAppearance,
        snapshot: RavandWidgetSnapshot?,
        typeface: Typeface,
    ) {
        // The right edge of the text column: 10 dp inset on COMPACT and 15 dp otherwise. Every
        // text block and bullet is anchored to this x.
        val right = width - when (size) {
            WidgetSize.COMPACT -> 10f.dp(scale)
            WidgetSize.MEDIUM -> 15f.dp(scale)
            WidgetSize.LARGE -> 15f.dp(scale)
        }
        // The text column width is the space between a fraction of the card width and the right
        // edge, with an 80 dp floor. For example, a 240 px COMPACT card at scale 1.5 gives 225 −
        // 103.2 = 121.8 px, just above the 120 px floor.
        val textWidth = (right - width * when (size) {
            WidgetSize.COMPACT -> 0.43f
            WidgetSize.MEDIUM -> 0.46f
            WidgetSize.LARGE -> 0.46f
        }).coerceAtLeast(80f.dp(scale))
        val top = when (size) {
            WidgetSize.COMPACT -> 12f.dp(scale)
            WidgetSize.MEDIUM -> 15f.dp(scale)
            WidgetSize.LARGE -> 15f.dp(scale)
        }

        val railPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent
        }
        // A short 18 × 3 dp accent bar, right-aligned above the eyebrow.
        canvas.drawRoundRect(RectF(right - 18f.dp(scale), top, right, top + 3f.dp(scale)), 2f.dp(scale), 2f.dp(scale), railPaint)
        // The cursor starts 8 dp below the rail's top. The rail is 3 dp tall, so the eyebrow
        // begins 5 dp under it.
        var y = top + 8f.dp(scale)

        val eyebrowPaint = textPaint(typeface, palette.secondary, if (size == WidgetSize.COMPACT) 8.8f else 10f, scale, Typeface.BOLD)
        // drawSingleRtl takes a baseline, so y plus the text size puts the first line's baseline
        // about one text height under the cursor.
        drawSingleRtl(canvas, presentation.eyebrow, right, y + eyebrowPaint.textSize, textWidth, eyebrowPaint)
        y += eyebrowPaint.textSize + 7f.dp(scale)

        // True only for FOCUS when the snapshot's focus section has an active object. The same
        // check drives drawFocusRing's alternate look.
        val hasActiveFocus = family == RavandWidgetFamily.FOCUS && snapshot?.section("focus")?.optJSONObject("active") != null
        // With an active focus session on MEDIUM or LARGE, the metric and title are skipped, so
        // meta moves up right under the eyebrow.
        if (!hasActiveFocus || size == WidgetSize.COMPACT) {
            presentation.metric?.let { metric ->
                val metricPaint = textPaint(typeface, palette.primary, when (size) {
                    WidgetSize.COMPACT -> 24f
                    WidgetSize.MEDIUM -> 32f
                    WidgetSize.LARGE -> 38f
                }, scale, Typeface.BOLD)
                drawSingleRtl(canvas, metric, right, y + metricPaint.textSize, textWidth, metricPaint)
                y += metricPaint.textSize + 3f.dp(scale)
            }
        }

        if (!hasActiveFocus || size == WidgetSize.COMPACT) {
            presentation.title?.let { title ->
                val titlePaint = textPaint(typeface, palette.primary, if (size == WidgetSize.COMPACT) 12f else 14f, scale, Typeface.BOLD)
                // Up to two title lines on LARGE and one otherwise. The height StaticLayout
                // actually used is returned, so a wrapped title pushes the meta line down by the
                // right amount.
                val consumed = drawMultilineRtl(canvas, title, right, y, textWidth, if (size == WidgetSize.LARGE) 2 else 1, titlePaint)
                y += consumed + 4f.dp(scale)
            }
        }
        presentation.meta?.let { meta ->
            val metaPaint = textPaint(typeface, palette.secondary, if (size == WidgetSize.COMPACT) 8.8f else 10f, scale, Typeface.NORMAL)
            drawSingleRtl(canvas, meta, right, y + metaPaint.textSize, textWidth, metaPaint)
            y += metaPaint.textSize + 5f.dp(scale)
        }
        if (size == WidgetSize.LARGE) {
            // Compact density shows up to three rows and other densities up to two. An empty row
            // list draws nothing and leaves y as it is.
            val rows = presentation.rows.take(if (appearance.density == RavandWidgetDensity.COMPACT) 3 else 2)
            if (rows.isNotEmpty()) {
                val rowPaint = textPaint(typeface, palette.primary, 10f, scale, Typeface.NORMAL)
                rows.forEachIndexed { index, row ->
                    val bulletPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // The first bullet is solid accent and later ones are faded secondary,
                        // marking the first row as the lead item.
                        color = if (index == 0) palette.accent else palette.secondary.withAlpha(100)
                    }
                    // The bullet is centered on the right edge, and the row text starts 8 dp to
                    // its left with a width reduced by the same 8 dp.
                    canvas.drawCircle(right, y + rowPaint.textSize * 0.52f, 2.4f.dp(scale), bulletPaint)
                    drawSingleRtl(canvas, row, right - 8f.dp(scale), y + rowPaint.textSize, textWidth - 8f.dp(scale), rowPaint)
                    y += rowPaint.textSize + 4f.dp(scale)
                }
            }
        }
    }

    /**
     * Fills the bottom of the card with a wave whose height rises with progress, then draws up to
     * five stroked ripples, one for each recent water entry in the snapshot.
     */
    private fun drawWaterAtmosphere(
        canvas: Canvas,
        rect: RectF,
        palette: WidgetPalette,
        progress: Float,
        pulse: Float,
        scale: Float,
        snapshot: RavandWidgetSnapshot?,
    ) {
        val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Wave alpha is 22 at pulse 0 and 40 at pulse 1.
            color = palette.accent.withAlpha(22 + (18f * pulse).toInt())
        }
        // The wave baseline sits 16% of the card height above the bottom at progress 0 and 27% at
        // progress 1. For example, progress 0.5 on a 240 px tall card gives 0.215 × 240 = 51.6 px
        // above the bottom.
        val baselineFraction = 0.16f + progress.coerceIn(0f, 1f) * 0.11f
        val baseline = rect.bottom - rect.height() * baselineFraction
        // Two cubic segments wobble by a few dp around the baseline. The shape is then closed
        // along the bottom edge, so the area under the wave is filled.
        val path = Path().apply {
            moveTo(rect.left, baseline)
            cubicTo(
                rect.width() * 0.22f,
                baseline - 9f.dp(scale),
                rect.width() * 0.36f,
                baseline + 8f.dp(scale),
                rect.width() * 0.55f,
                baseline,
            )
            cubicTo(
                rect.width() * 0.72f,
                baseline - 8f.dp(scale),
                rect.width() * 0.85f,
                baseline + 6f.dp(scale),
                rect.right,
                baseline - 2f.dp(scale),
            )
            lineTo(rect.right, rect.bottom)
            lineTo(rect.left, rect.bottom)
            close()
        }
        canvas.drawPath(path, wavePaint)

        // A missing snapshot or water section gives an empty list, so no ripples are drawn.
        val recent = snapshot?.section("water")?.let { optObjectList(it, "recent") } ?: emptyList()
        val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.2f.dp(scale)
        }
        recent.take(5).forEachIndexed { index, event ->
            val amount = event.optDouble("amountMl", 250.0).coerceIn(100.0, 1000.0)
            // Radius in dp is 2.5 plus amount / 220. For example, 250 ml gives about 3.64 dp and
            // 1000 ml about 7.05 dp.
            val radius = (2.5 + amount / 220.0).toFloat().dp(scale)
            // Ripples step right by 7% of the width from 8%. Odd indices sit 12 dp higher than
            // even ones, giving a zigzag.
            val x = rect.left + rect.width() * (0.08f + index * 0.07f)
            val y = rect.bottom - (13f + (index % 2) * 12f).dp(scale)
            // Later ripples are more opaque: alpha runs from 80 for the first to 160 for the
            // fifth.
            ripplePaint.color = palette.accent.withAlpha(80 + index * 20)
            canvas.drawCircle(x, y, radius, ripplePaint)
        }
    }

    /**
     * Draws four concentric accent rings around a point 20% in from the left, then five small
     * particles on a fixed orbit around the same point.
     */
    private fun drawFocusAtmosphere(
        canvas: Canvas,
        rect: RectF,
        palette: WidgetPalette,
        pulse: Float,
        scale: Float,
    ) {
        val centerX = rect.left + rect.width() * 0.20f
        val centerY = rect.centerY()
        for (index in 0 until 4) {
            // Ring radii are 18%, 28%, 38% and 48% of the card height.
            val radius = rect.height() * (0.18f + index * 0.10f)
            val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Outer rings are fainter and pulse brightens all of them. For example, index 0 at
                // pulse 0 gives 25 and index 3 at pulse 1 gives 25 − 12 + 15 = 28, always clamped
                // to 8..45.
                color = palette.accent.withAlpha((25 - index * 4 + pulse * 15).toInt().coerceIn(8, 45))
                style = Paint.Style.STROKE
                strokeWidth = 1.1f.dp(scale)
            }
            canvas.drawCircle(centerX, centerY, radius, ringPaint)
        }
        val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent.withAlpha(95)
        }
        repeat(5) { index ->
            val angle = (index * 72 - 55) * PI / 180.0
            val orbit = rect.height() * 0.34f
            canvas.drawCircle(
                centerX + cos(angle).toFloat() * orbit,
                centerY + sin(angle).toFloat() * orbit,
                (1.6f + (index % 2)).dp(scale),
                particlePaint,
            )
        }
    }

    /**
     * Paints a radial accent glow near the lower left, a faint ground line and a dot that slides
     * along that line as progress grows.
     */
    private fun drawFitnessAtmosphere(
        canvas: Canvas,
        rect: RectF,
        palette: WidgetPalette,
        progress: Float,
        scale: Float,
    ) {
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                rect.width() * 0.12f,
                rect.bottom * 0.90f,
                rect.width() * 0.42f,
                intArrayOf(
                    palette.accent.withAlpha(56),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(rect, glowPaint)

        val groundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent.withAlpha(35)
            strokeWidth = 1f.dp(scale)
        }
        val y = rect.bottom - 15f.dp(scale)
        canvas.drawLine(rect.left + 10f.dp(scale), y, rect.right - 10f.dp(scale), y, groundPaint)
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent.withAlpha(100)
        }
        // The dot moves from 10% of the width at progress 0 to 32% at progress 1.
        canvas.drawCircle(rect.left + rect.width() * (0.10f + progress.coerceIn(0f, 1f) * 0.22f), y, 2.5f.dp(scale), dotPaint)
    }

    /**
     * Draws a vertical accent timeline near the left edge, with a marker that climbs from its
     * bottom end toward its top as progress grows.
     */
    private fun drawTasksAtmosphere(
        canvas: Canvas,
        rect: RectF,
        palette: WidgetPalette,
        progress: Float,
        scale: Float,
    ) {
        val timelineX = rect.left + rect.width() * 0.12f
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent.withAlpha(42)
            strokeWidth = 2f.dp(scale)
        }
        // The line starts 14 dp from the top and ends 14 dp above the bottom. The marker travels
        // the same span.
        canvas.drawLine(timelineX, 14f.dp(scale), timelineX, rect.bottom - 14f.dp(scale), linePaint)
        // Progress 0 puts the marker at the bottom end and 1 at the top end. For example, a 240 px
        // card at scale 1.5 has a 198 px span, so progress 0.5 places it 99 px above the bottom
        // end.
        val markerY = rect.bottom - 14f.dp(scale) - (rect.height() - 28f.dp(scale)) * progress.coerceIn(0f, 1f)
        val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent
        }
        canvas.drawCircle(timelineX, markerY, 4f.dp(scale), markerPaint)
    }

    /**
     * Draws a faint ellipse left of center and an accent dot that travels around it as progress
     * grows.
     */
    private fun drawTodayAtmosphere(
        canvas: Canvas,
        rect: RectF,
        palette: WidgetPalette,
        progress: Float,
        scale: Float,
    ) {
        val cx = rect.left + rect.width() * 0.18f
        val cy = rect.centerY()
        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent.withAlpha(38)
            style = Paint.Style.STROKE
            strokeWidth = 1.2f.dp(scale)
        }
        // The ellipse is 0.56 of the card height wide and 0.36 tall, so it is wider than it is
        // tall.
        canvas.drawOval(
            RectF(cx - rect.height() * 0.28f, cy - rect.height() * 0.18f, cx + rect.height() * 0.28f, cy + rect.height() * 0.18f),
            arcPaint,
        )
        // The dot's angle sweeps 300°, from −35° at progress 0 to 265° at progress 1. The
        // ellipse's horizontal and vertical half-axes are used separately, so the dot stays on the
        // ellipse.
        val angle = (-35f + progress.coerceIn(0f, 1f) * 300f) * PI / 180.0
        canvas.drawCircle(
            cx + cos(angle).toFloat() * rect.height() * 0.28f,
            cy + sin(angle).toFloat() * rect.height() * 0.18f,
            3.4f.dp(scale),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.accent },
        )
    }

    /**
     * Draws the illustration for any family into the given zone. The five flagship families share
     * these drawers with drawFlagshipComposition. The when lists every family, so a new enum value
     * stops compilation here until it gets a drawer.
     */
    private fun drawSignature(
        canvas: Canvas,
        family: RavandWidgetFamily,
        variantId: String,
        zone: RectF,
        palette: WidgetPalette,
        progress: Float,
        snapshot: RavandWidgetSnapshot?,
        size: WidgetSize,
        scale: Float,
    ) {
        when (family) {
            RavandWidgetFamily.WATER -> drawWaterGlass(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.FOCUS -> drawFocusRing(canvas, zone, palette, progress, snapshot, scale)
            RavandWidgetFamily.FITNESS -> drawSteps(canvas, zone, palette, progress, snapshot, scale)
            RavandWidgetFamily.TASKS -> drawTaskStack(canvas, zone, palette, progress, snapshot, scale)
            RavandWidgetFamily.TODAY -> drawDayOrb(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.HABITS -> drawHabitRhythm(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.CALENDAR -> drawCalendar(canvas, zone, palette, snapshot, scale)
            RavandWidgetFamily.GOALS -> drawTarget(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.NOTES -> drawNote(canvas, zone, palette, scale)
            RavandWidgetFamily.WEIGHT -> drawTrend(canvas, zone, palette, progress, snapshot, scale)
            RavandWidgetFamily.NUTRITION -> drawMacroOrbit(canvas, zone, palette, snapshot, scale)
            RavandWidgetFamily.MEDICATIONS -> drawCapsule(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.CYCLE -> drawCycleOrbit(canvas, zone, palette, scale)
            RavandWidgetFamily.WELLBEING -> drawWellbeingField(canvas, zone, palette, snapshot, scale)
            RavandWidgetFamily.EDUCATION -> drawBook(canvas, zone, palette, scale)
            RavandWidgetFamily.BOOKS -> drawBookProgress(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.TRAVEL -> drawRoute(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.BUDGET -> drawBalanceArc(canvas, zone, palette, progress, scale)
            RavandWidgetFamily.ALARMS -> drawClock(canvas, zone, palette, snapshot, scale)
        }
    }

    /**
     * Lays out the generic right-hand text: an accent eyebrow, an optional metric and title, meta,
     * then bullet rows whose count depends on size and density. A running y cursor is shared by
     * all the blocks.
     */
    private fun drawContent(
        canvas: Canvas,
        family: RavandWidgetFamily,
        presentation: WidgetPresentation,
        palette: WidgetPalette,
        size: WidgetSize,
        scale: Float,
        width: Int,
        height: Int,
        appearance: RavandWidgetAppearance,
        snapshot: RavandWidgetSnapshot?,
        typeface: Typeface,
    ) {
        // The right text edge is 11 dp in from the card edge on COMPACT and 15 dp otherwise.
        val contentRight = width - when (size) {
            WidgetSize.COMPACT -> 11f.dp(scale)
            WidgetSize.MEDIUM -> 15f.dp(scale)
            WidgetSize.LARGE -> 15f.dp(scale)
        }
        // The column spans from 42% (COMPACT) or 38% of the width to the right edge, with a 72 dp
        // floor. For example, a 320 px MEDIUM card at scale 1.5 gives 297.5 − 121.6 = 175.9 px.
        val contentWidth = (contentRight - width * when (size) {
            WidgetSize.COMPACT -> 0.42f
            WidgetSize.MEDIUM -> 0.38f
            WidgetSize.LARGE -> 0.38f
        }).coerceAtLeast(72f.dp(scale))
        val topLimit = when (size) {
            WidgetSize.COMPACT -> 15f.dp(scale)
            else -> 18f.dp(scale)
        }
        var y = topLimit

        val eyebrowPaint = textPaint(typeface, palette.accent, if (size == WidgetSize.COMPACT) 9.5f else 10.5f, scale, Typeface.BOLD)
        drawSingleRtl(canvas, presentation.eyebrow, contentRight, y + eyebrowPaint.textSize, contentWidth, eyebrowPaint)
        // The step after the eyebrow is fixed (23 or 28 dp) rather than taken from the text size,
        // so the metric lands at the same height whatever the eyebrow holds.
        y += when (size) {
            WidgetSize.COMPACT -> 23f.dp(scale)
            else -> 28f.dp(scale)
        }

        // Repeats the flagship check: FOCUS with an active session hides the metric and title,
        // except on COMPACT.
        val hasActiveFocus = family == RavandWidgetFamily.FOCUS &&
            snapshot?.section("focus")?.optJSONObject("active") != null
        if ((!hasActiveFocus || size == WidgetSize.COMPACT) && presentation.metric != null) {
            val metricPaint = textPaint(typeface, palette.primary, when (size) {
                WidgetSize.COMPACT -> 23f
                WidgetSize.MEDIUM -> 30f
                WidgetSize.LARGE -> 34f
            }, scale, Typeface.BOLD)
            drawSingleRtl(canvas, presentation.metric, contentRight, y + metricPaint.textSize, contentWidth, metricPaint)
            y += metricPaint.textSize + 6f.dp(scale)
        }

        if ((!hasActiveFocus || size == WidgetSize.COMPACT) && presentation.title != null) {
            val titlePaint = textPaint(typeface, palette.primary, if (size == WidgetSize.COMPACT) 13f else 15.5f, scale, Typeface.BOLD)
            val maxLines = if (size == WidgetSize.LARGE) 2 else 1
            // The title may wrap to two lines on LARGE. The measured layout height moves the
            // cursor down.
            val consumed = drawMultilineRtl(canvas, presentation.title, contentRight, y, contentWidth, maxLines, titlePaint)
            y += consumed + 5f.dp(scale)
        }

        presentation.meta?.let { meta ->
            val metaPaint = textPaint(typeface, palette.secondary, if (size == WidgetSize.COMPACT) 9.5f else 10.5f, scale, Typeface.NORMAL)
            drawSingleRtl(canvas, meta, contentRight, y + metaPaint.textSize, contentWidth, metaPaint)
            y += metaPaint.textSize + 4f.dp(scale)
        }

        // COMPACT never shows rows. MEDIUM shows one row, or two in compact density; LARGE shows
        // two, or three in compact density.
        val maxRows = when (size) {
            WidgetSize.COMPACT -> 0
            WidgetSize.MEDIUM -> if (appearance.density == RavandWidgetDensity.COMPACT) 2 else 1
            WidgetSize.LARGE -> if (appearance.density == RavandWidgetDensity.COMPACT) 3 else 2
        }
        val rows = presentation.rows.take(maxRows)
        if (rows.isNotEmpty()) {
            val rowPaint = textPaint(typeface, palette.primary, if (size == WidgetSize.LARGE) 11f else 10.2f, scale, Typeface.NORMAL)
            rows.forEachIndexed { index, row ->
                val bulletPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Later bullets use the track color instead of accent, so the first row stands
                    // out.
                    color = if (index == 0) palette.accent else palette.track
                }
                // As in the flagship copy, the bullet sits on the right edge and the row text is
                // shifted and narrowed by 9 dp.
                canvas.drawCircle(contentRight, y + rowPaint.textSize * 0.55f, 2.6f.dp(scale), bulletPaint)
                drawSingleRtl(canvas, row, contentRight - 9f.dp(scale), y + rowPaint.textSize, contentWidth - 9f.dp(scale), rowPaint)
                y += rowPaint.textSize + 5f.dp(scale)
            }
        }
    }

    /**
     * Draws a tapered glass outline centered in the zone, fills it from the bottom in proportion
     * to progress, and adds up to three bubbles as the level passes set thresholds.
     */
    private fun drawWaterGlass(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, s: Float) {
        // The glass is 62% of the zone width but never more than 72 dp, and 72% of the zone height
        // but never more than 104 dp, so it keeps its size in large zones.
        val glassWidth = min(z.width() * 0.62f, 72f.dp(s))
        val glassHeight = min(z.height() * 0.72f, 104f.dp(s))
        val left = z.centerX() - glassWidth / 2f
        val top = z.centerY() - glassHeight / 2f
        val right = z.centerX() + glassWidth / 2f
        val bottom = top + glassHeight
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.primary.withAlpha(126)
            style = Paint.Style.STROKE
            strokeWidth = 2.2f.dp(s)
        }
        // The outline is open at the top: the sides narrow by 8 dp toward the bottom, which bows 3
        // dp below the base.
        val glass = Path().apply {
            moveTo(left, top)
            lineTo(left + 8f.dp(s), bottom)
            quadTo(z.centerX(), bottom + 3f.dp(s), right - 8f.dp(s), bottom)
            lineTo(right, top)
        }
        canvas.drawPath(glass, stroke)

        val fillLeft = left + 7f.dp(s)
        val fillRight = right - 7f.dp(s)
        val fillBottom = bottom - 5f.dp(s)
        // The liquid spans from 5 dp above the base up to 5 dp below the rim. Progress 0 leaves it
        // empty (fillTop equals fillBottom) and 1 fills it fully; for example, 0.5 reaches halfway
        // up that span.
        val fillTop = fillBottom - (fillBottom - (top + 5f.dp(s))) * progress.coerceIn(0f, 1f)
        val liquid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                fillLeft,
                fillTop,
                fillRight,
                fillBottom,
                p.accent.withAlpha(155),
                p.accent.withAlpha(225),
                Shader.TileMode.CLAMP,
            )
        }
        // The top edge of the liquid is a cubic curve a few dp above and below fillTop, giving a
        // wavy surface instead of a flat line.
        val liquidPath = Path().apply {
            moveTo(fillLeft, fillTop + 2f.dp(s))
            cubicTo(fillLeft + (fillRight - fillLeft) * 0.24f, fillTop - 3f.dp(s), fillLeft + (fillRight - fillLeft) * 0.62f, fillTop + 4f.dp(s), fillRight, fillTop)
            lineTo(fillRight, fillBottom)
            lineTo(fillLeft, fillBottom)
            close()
        }
        canvas.drawPath(liquidPath, liquid)

        val bubble = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE.withAlpha(135) }
        // The bubbles are placed at fixed heights above the liquid base and appear once progress
        // passes 0.12, 0.38 and 0.64. At high progress they are drawn inside the liquid.
        if (progress > 0.12f) canvas.drawCircle(z.centerX() - 10f.dp(s), fillBottom - 20f.dp(s), 2.2f.dp(s), bubble)
        if (progress > 0.38f) canvas.drawCircle(z.centerX() + 11f.dp(s), fillBottom - 34f.dp(s), 3f.dp(s), bubble)
        if (progress > 0.64f) canvas.drawCircle(z.centerX() - 4f.dp(s), fillBottom - 54f.dp(s), 1.8f.dp(s), bubble)
    }

    /**
     * Draws a full track circle with an accent arc from 12 o'clock, a dot at the arc's end and,
     * when no focus session is active, a soft center halo.
     */
    private fun drawFocusRing(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, snapshot: RavandWidgetSnapshot?, s: Float) {
        // The radius is 32% of the zone's shorter side, and the 7 dp stroke is centered on that
        // radius.
        val radius = min(z.width(), z.height()) * 0.32f
        val center = PointF(z.centerX(), z.centerY())
        val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.track
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 7f.dp(s)
        }
        val arc = Paint(track).apply { color = p.accent }
        canvas.drawCircle(center.x, center.y, radius, track)
        val active = snapshot?.section("focus")?.optJSONObject("active")
        // A minimum sweep keeps the arc and dot visible at zero progress: 16% idle and 12% during
        // a session. For example, active progress 0.05 is drawn as 0.12, which is 43.2°.
        val effectiveProgress = if (active == null) max(0.16f, progress) else max(0.12f, progress)
        canvas.drawArc(RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius), -90f, effectiveProgress.coerceIn(0f, 1f) * 360f, false, arc)
        // The end-dot angle uses the same effective progress as the arc, so the dot always sits on
        // the arc's tip.
        val angle = (-90f + effectiveProgress * 360f) * PI / 180.0
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent }
        canvas.drawCircle(center.x + cos(angle).toFloat() * radius, center.y + sin(angle).toFloat() * radius, 4.5f.dp(s), dotPaint)
        if (active == null) {
            val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(55) }
            canvas.drawCircle(center.x, center.y, radius * 0.58f, haloPaint)
        }
    }

    /**
     * Draws seven footprint ovals along a rising, slightly waving path, fills those up to the
     * current progress, and adds a halo when the snapshot reports zero steps.
     */
    private fun drawSteps(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, snapshot: RavandWidgetSnapshot?, s: Float) {
        // A missing snapshot or fitness section counts as zero steps, which also turns on the halo
        // below.
        val steps = snapshot?.section("fitness")?.optInt("steps") ?: 0
        val points = (0 until 7).map { index ->
            val ratio = index / (7 - 1f)
            val x = z.left + z.width() * (0.12f + ratio * 0.75f)
            // A sine term adds up to 7 dp of vertical wobble along the path.
            val y = z.bottom - z.height() * (0.18f + ratio * 0.58f) + sin(ratio * PI * 1.6).toFloat() * 7f.dp(s)
            PointF(x, y)
        }
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.secondary.withAlpha(55)
            style = Paint.Style.STROKE
            strokeWidth = 2f.dp(s)
        }
        val path = Path()
        points.forEachIndexed { index, point -> if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y) }
        canvas.drawPath(path, line)
        // The count is truncated, so partial steps round down. For example, progress 0.5 gives 6 ×
        // 0.5 = 3, lighting indices 0..3. At progress 0, index 0 is still filled.
        val visibleCount = (points.lastIndex * progress.coerceIn(0f, 1f)).toInt()
        points.forEachIndexed { index, point ->
            val filled = index <= visibleCount
            val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (filled) p.accent else p.track }
            canvas.drawOval(RectF(point.x - 5f.dp(s), point.y - 3f.dp(s), point.x + 5f.dp(s), point.y + 3f.dp(s)), barPaint)
            // Filled prints at even indices get a small toe dot above and to the right.
            if (filled && index % 2 == 0) canvas.drawCircle(point.x + 2f.dp(s), point.y - 6f.dp(s), 2f.dp(s), barPaint)
        }
        if (steps == 0) {
            val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(45) }
            canvas.drawCircle(z.centerX(), z.centerY(), min(z.width(), z.height()) * 0.24f, halo)
        }
    }

    /**
     * Draws three stacked checklist rows. Each row is marked done when the matching snapshot task
     * is completed, or when its index is below three times the progress.
     */
    private fun drawTaskStack(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, snapshot: RavandWidgetSnapshot?, s: Float) {
        // At most three tasks are read. Missing tasks count as not completed, but progress can
        // still mark their rows done.
        val tasks = snapshot?.section("tasks")?.let { optObjectList(it, "items") }?.take(3) ?: emptyList()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2f.dp(s); strokeCap = Paint.Cap.ROUND }
        var y = z.centerY() - 30f.dp(s)
        repeat(3) { index ->
            val task = tasks.getOrNull(index)
            // The two sources are combined with OR. For example, progress 0.7 gives (3 ×
            // 0.7).toInt() = 2, so rows 0 and 1 show as done whatever the task data says.
            val completed = task?.optBoolean("completed") == true || index < (3 * progress).toInt()
            paint.color = if (completed) p.accent else p.track
            val x = z.centerX() + 12f.dp(s)
            val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (completed) p.accent else p.primary.withAlpha(25)
                style = Paint.Style.FILL
            }
            canvas.drawCircle(x, y, 6f.dp(s), dotPaint)
            // A white check mark is drawn over the filled circle only for done rows.
            if (completed) {
                val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    style = Paint.Style.STROKE
                    strokeWidth = 1.7f.dp(s)
                    strokeCap = Paint.Cap.ROUND
                }
                val check = Path().apply {
                    moveTo(x - 3f.dp(s), y)
                    lineTo(x - 0.5f.dp(s), y + 2.5f.dp(s))
                    lineTo(x + 4f.dp(s), y - 3f.dp(s))
                }
                canvas.drawPath(check, checkPaint)
            }
            // The same paint is recolored for the line to the left of the circle: accent at alpha
            // 135 for done rows and secondary at alpha 80 otherwise.
            paint.color = (if (completed) p.accent else p.secondary).withAlpha(if (completed) 135 else 80)
            canvas.drawLine(x - 34f.dp(s), y, x - 11f.dp(s), y, paint)
            // The rows are 26 dp apart, starting 30 dp above the zone center.
            y += 26f.dp(s)
        }
    }

    /**
     * Draws an open 250° track arc, an accent arc over it in proportion to progress, and a filled
     * accent disc in the center.
     */
    private fun drawDayOrb(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, s: Float) {
        val center = PointF(z.centerX(), z.centerY())
        val radius = min(z.width(), z.height()) * 0.31f
        val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.track; style = Paint.Style.STROKE; strokeWidth = 8f.dp(s); strokeCap = Paint.Cap.ROUND }
        val arc = Paint(track).apply { color = p.accent }
        val rect = RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius)
        // Starting at 145° and sweeping 250° leaves a 110° gap centered at the bottom. For
        // example, progress 0.5 fills 125°.
        canvas.drawArc(rect, 145f, 250f, false, track)
        canvas.drawArc(rect, 145f, 250f * progress.coerceIn(0f, 1f), false, arc)
        val braid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(85) }
        canvas.drawCircle(center.x, center.y, radius * 0.44f, braid)
    }

    /**
     * Places six dots evenly on a circle starting at 12 o'clock. Dots are enlarged and accented in
     * order as progress grows, around a faint center halo.
     */
    private fun drawHabitRhythm(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, s: Float) {
        val center = PointF(z.centerX(), z.centerY())
        val radius = min(z.width(), z.height()) * 0.31f
        val sides = 6
        repeat(sides) { index ->
            val angle = (index / sides.toFloat()) * PI * 2.0 - PI / 2.0
            val x = center.x + cos(angle).toFloat() * radius
            val y = center.y + sin(angle).toFloat() * radius
            // sides × progress is rounded to the nearest whole number. For example, progress 0.5
            // gives (3 + 0.5).toInt() = 3 dots done and 0.25 gives 2; progress 1 marks all six.
            val done = index < (sides * progress + 0.5f).toInt()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (done) p.accent else p.track }
            canvas.drawCircle(x, y, (if (done) 5f else 3.8f).dp(s), paint)
        }
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(36) }
        canvas.drawCircle(center.x, center.y, radius * 0.55f, halo)
    }

    /**
     * Draws a 66 × 74 dp rounded card with an accent header and three rows. One row lights for
     * each calendar event in the snapshot, up to three.
     */
    private fun drawCalendar(canvas: Canvas, z: RectF, p: WidgetPalette, snapshot: RavandWidgetSnapshot?, s: Float) {
        val rect = RectF(z.centerX() - 33f.dp(s), z.centerY() - 37f.dp(s), z.centerX() + 33f.dp(s), z.centerY() + 37f.dp(s))
        // The body alpha is 22 when the primary color is light and 18 when it is dark.
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.primary.withAlpha(if (Color.luminance(p.primary) > 0.5) 22 else 18) }
        canvas.drawRoundRect(rect, 12f.dp(s), 12f.dp(s), body)
        val header = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent }
        canvas.drawRoundRect(RectF(rect.left, rect.top, rect.right, rect.top + 12f.dp(s)), 10f.dp(s), 10f.dp(s), header)
        // A missing snapshot, section or events list gives zero, so all three rows use the track
        // color.
        val count = snapshot?.section("calendar")?.let { optObjectList(it, "events") }?.size?.coerceAtMost(3) ?: 0
        repeat(3) { index ->
            val y = rect.top + (25f + index * 14f).dp(s)
            val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (index < count) p.accent else p.track }
            canvas.drawCircle(rect.right - 12f.dp(s), y, 2.8f.dp(s), line)
            canvas.drawRoundRect(RectF(rect.left + 10f.dp(s), y - 2f.dp(s), rect.right - 20f.dp(s), y + 2f.dp(s)), 2f.dp(s), 2f.dp(s), line)
        }
    }

    /**
     * Draws three concentric track rings with an accent arc on the outer one that grows clockwise
     * from 12 o'clock with progress, plus a center dot.
     */
    private fun drawTarget(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, s: Float) {
        val center = PointF(z.centerX(), z.centerY())
        val radius = min(z.width(), z.height()) * 0.30f
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 5f.dp(s); color = p.track }
        val accent = Paint(ring).apply { color = p.accent; strokeCap = Paint.Cap.ROUND }
        // The rings sit at 100%, 68% and 36% of the radius, which is 30% of the zone's shorter
        // side.
        listOf(1f, 0.68f, 0.36f).forEach { ratio -> canvas.drawCircle(center.x, center.y, radius * ratio, ring) }
        val rect = RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius)
        canvas.drawArc(rect, -90f, progress.coerceIn(0f, 1f) * 360f, false, accent)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent }
        canvas.drawCircle(center.x, center.y, 4f.dp(s), dot)
    }

    /**
     * Draws a faint rounded note with three ruled lines and a folded triangle in the top-left
     * corner.
     */
    private fun drawNote(canvas: Canvas, z: RectF, p: WidgetPalette, s: Float) {
        val rect = RectF(z.centerX() - 31f.dp(s), z.centerY() - 37f.dp(s), z.centerX() + 31f.dp(s), z.centerY() + 37f.dp(s))
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(42) }
        canvas.drawRoundRect(rect, 10f.dp(s), 10f.dp(s), body)
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.primary.withAlpha(110); strokeWidth = 2f.dp(s); strokeCap = Paint.Cap.ROUND }
        repeat(3) { index ->
            val y = rect.top + (22f + index * 13f).dp(s)
            canvas.drawLine(rect.left + 10f.dp(s), y, rect.right - 10f.dp(s), y, line)
        }
        val fold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(100) }
        val foldPath = Path().apply { moveTo(rect.left, rect.top); lineTo(rect.left + 15f.dp(s), rect.top); lineTo(rect.left, rect.top + 15f.dp(s)); close() }
        canvas.drawPath(foldPath, fold)
    }

    /**
     * Plots the last seven weight values from the snapshot as a polyline scaled to their own
     * range, with the newest point drawn as a larger dot.
     */
    private fun drawTrend(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, snapshot: RavandWidgetSnapshot?, s: Float) {
        // Trend entries without a usable kg value are dropped before the last seven are taken.
        val values = snapshot?.section("weight")?.let { optObjectList(it, "trend") }?.mapNotNull { optNullableDouble(it, "kg") }?.takeLast(7) ?: emptyList()
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent; style = Paint.Style.STROKE; strokeWidth = 3f.dp(s); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        // With no values, or only one, a single centered dot is drawn instead of a line.
        if (values.isEmpty()) {
            canvas.drawCircle(z.centerX(), z.centerY(), 5f.dp(s), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent })
            return
        }
        if (values.size == 1) {
            canvas.drawCircle(z.centerX(), z.centerY(), 5f.dp(s), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent })
            return
        }
        val minimum = values.minOrNull() ?: return
        val maximum = values.maxOrNull() ?: return
        // The range has a 0.2 floor, so flat data does not divide by zero. For example, values 70,
        // 70, 70 all normalize to 0 and lie along the low band.
        val range = (maximum - minimum).coerceAtLeast(0.2)
        val path = Path()
        // The x position runs from 8% to 92% of the zone width. The y position maps normalized
        // 0..1 to 18%..82% of the height from the bottom. For example, 70, 71, 70.5 normalize to
        // 0, 1 and 0.5.
        values.forEachIndexed { index, value ->
            val ratio = index / (values.size - 1f)
            val normalized = ((value - minimum) / range).toFloat().coerceIn(0f, 1f)
            val point = PointF(
                z.left + z.width() * (0.08f + ratio * 0.84f),
                z.bottom - z.height() * (0.18f + normalized * 0.64f),
            )
            if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        canvas.drawPath(path, line)
        // The dots are placed in a second pass using the same mapping, so they sit exactly on the
        // polyline's vertices and are drawn over it.
        values.forEachIndexed { index, value ->
            val ratio = index / (values.size - 1f)
            val normalized = ((value - minimum) / range).toFloat().coerceIn(0f, 1f)
            val x = z.left + z.width() * (0.08f + ratio * 0.84f)
            val y = z.bottom - z.height() * (0.18f + normalized * 0.64f)
            val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (index == values.lastIndex) p.accent else p.accent.withAlpha(100) }
            canvas.drawCircle(x, y, (if (index == values.lastIndex) 4.5f else 2.5f).dp(s), dot)
        }
    }

    /**
     * Draws three concentric track rings for protein, carbohydrate and fat, each with an accent
     * arc scaled to that value against the largest of the three.
     */
    private fun drawMacroOrbit(canvas: Canvas, z: RectF, p: WidgetPalette, snapshot: RavandWidgetSnapshot?, s: Float) {
        val nutrition = snapshot?.section("nutrition")
        val values = listOf(
            nutrition?.optDouble("protein", 0.0) ?: 0.0,
            nutrition?.optDouble("carbohydrate", 0.0) ?: 0.0,
            nutrition?.optDouble("fat", 0.0) ?: 0.0,
        )
        // The largest value has a floor of 1, so all-zero data gives zero-length arcs instead of a
        // division by zero.
        val maximum = values.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
        val center = PointF(z.centerX(), z.centerY())
        val baseRadius = min(z.width(), z.height()) * 0.17f
        values.forEachIndexed { index, value ->
            val radius = baseRadius + (index * 10f).dp(s)
            val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.track; style = Paint.Style.STROKE; strokeWidth = 4f.dp(s) }
            val stroke = Paint(track).apply { color = p.accent.withAlpha(255 - index * 45); strokeCap = Paint.Cap.ROUND }
            canvas.drawCircle(center.x, center.y, radius, track)
            // The sweep is at most 300°, reached by the largest macro. For example, 120, 200 and
            // 60 give 180°, 300° and 90°.
            canvas.drawArc(RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius), -90f, (300f * (value / maximum)).toFloat(), false, stroke)
        }
    }

    /**
     * Draws a two-tone capsule tilted −32° around the zone center, with three dots beneath that
     * light up in step with progress.
     */
    private fun drawCapsule(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, s: Float) {
        val capsuleWidth = 68f.dp(s)
        val capsuleHeight = 28f.dp(s)
        val rect = RectF(z.centerX() - capsuleWidth / 2f, z.centerY() - capsuleHeight / 2f, z.centerX() + capsuleWidth / 2f, z.centerY() + capsuleHeight / 2f)
        // The rotation is undone by the matching restore, so the dots below are drawn upright.
        canvas.save()
        canvas.rotate(-32f, z.centerX(), z.centerY())
        val leftPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent }
        val rightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.primary.withAlpha(30) }
        // Each half extends 1 dp past the midpoint, so the halves overlap and leave no seam.
        canvas.drawRoundRect(RectF(rect.left, rect.top, rect.centerX() + 1f.dp(s), rect.bottom), capsuleHeight / 2f, capsuleHeight / 2f, leftPaint)
        canvas.drawRoundRect(RectF(rect.centerX() - 1f.dp(s), rect.top, rect.right, rect.bottom), capsuleHeight / 2f, capsuleHeight / 2f, rightPaint)
        canvas.restore()
        repeat(3) { index ->
            val x = z.centerX() - 16f.dp(s) + index * 16f.dp(s)
            val y = z.bottom - 15f.dp(s)
            // The number of lit dots is progress × 3 truncated. For example, 0.7 lights two dots
            // and 1 lights all three.
            val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (index < (progress * 3).toInt().coerceIn(0, 3)) p.accent else p.track }
            canvas.drawCircle(x, y, 2.8f.dp(s), dot)
        }
    }

    /**
     * Draws a faint accent disc partly covered by a background-colored disc offset up and to the
     * right, leaving a crescent, with four accent dots along the outer edge.
     */
    private fun drawCycleOrbit(canvas: Canvas, z: RectF, p: WidgetPalette, s: Float) {
        val center = PointF(z.centerX(), z.centerY())
        val radius = min(z.width(), z.height()) * 0.30f
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(70) }
        canvas.drawCircle(center.x, center.y, radius, ring)
        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.backgroundStart }
        // The covering disc uses backgroundStart, so it blends best where the card gradient is
        // close to that color.
        canvas.drawCircle(center.x + 10f.dp(s), center.y - 5f.dp(s), radius * 0.88f, shadow)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent }
        repeat(4) { index ->
            val angle = (-40 + index * 28) * PI / 180.0
            canvas.drawCircle(center.x + cos(angle).toFloat() * radius * 1.05f, center.y + sin(angle).toFloat() * radius * 1.05f, 2.8f.dp(s), dot)
        }
    }

    /**
     * Draws four overlapping accent discs that step up and to the right. Their opacity rises with
     * the snapshot's energy value.
     */
    private fun drawWellbeingField(canvas: Canvas, z: RectF, p: WidgetPalette, snapshot: RavandWidgetSnapshot?, s: Float) {
        // A missing energy value counts as 5. The value is then clamped to 1..10.
        val energy = snapshot?.section("wellbeing")?.let { optNullableInt(it, "energy") } ?: 5
        val intensity = energy.coerceIn(1, 10)
        val center = PointF(z.centerX(), z.centerY())
        repeat(4) { index ->
            val radius = (9f + index * 9f).dp(s)
            // Alpha is 35 + 3 × intensity + 18 × index. For example, energy 10 on the fourth disc
            // gives 35 + 30 + 54 = 119.
            val alpha = (35 + intensity * 3 + index * 18).coerceAtMost(150)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(alpha) }
            canvas.drawCircle(center.x - 8f.dp(s) + index * 5f.dp(s), center.y + 8f.dp(s) - index * 7f.dp(s), radius, paint)
        }
    }

    /**
     * Draws an open book 62 × 48 dp around the zone center. Two mirrored page shapes have curved
     * top and bottom edges, and a spine line runs between them.
     */
    private fun drawBook(canvas: Canvas, z: RectF, p: WidgetPalette, s: Float) {
        val center = PointF(z.centerX(), z.centerY())
        val bookWidth = 62f.dp(s)
        val bookHeight = 48f.dp(s)
        // The left page is filled more opaquely (145) than the right one (70).
        val page = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(145) }
        val cover = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(70) }
        val left = Path().apply {
            moveTo(center.x, center.y + bookHeight / 2f)
            quadTo(center.x - 15f.dp(s), center.y + bookHeight / 2f - 5f.dp(s), center.x - bookWidth / 2f, center.y + bookHeight / 2f)
            lineTo(center.x - bookWidth / 2f, center.y - bookHeight / 2f)
            quadTo(center.x - 18f.dp(s), center.y - bookHeight / 2f - 5f.dp(s), center.x, center.y - bookHeight / 2f + 4f.dp(s))
            close()
        }
        val right = Path().apply {
            moveTo(center.x, center.y + bookHeight / 2f)
            quadTo(center.x + 15f.dp(s), center.y + bookHeight / 2f - 5f.dp(s), center.x + bookWidth / 2f, center.y + bookHeight / 2f)
            lineTo(center.x + bookWidth / 2f, center.y - bookHeight / 2f)
            quadTo(center.x + 18f.dp(s), center.y - bookHeight / 2f - 5f.dp(s), center.x, center.y - bookHeight / 2f + 4f.dp(s))
            close()
        }
        canvas.drawPath(left, page)
        canvas.drawPath(right, cover)
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.primary.withAlpha(80); strokeWidth = 1.5f.dp(s) }
        canvas.drawLine(center.x, center.y - bookHeight / 2f + 4f.dp(s), center.x, center.y + bookHeight / 2f, line)
    }

    /**
     * Draws the same book as drawBook, then a progress bar along the bottom of the zone.
     */
    private fun drawBookProgress(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, s: Float) {
        drawBook(canvas, z, p, s)
        val track = RectF(z.left + 12f.dp(s), z.bottom - 10f.dp(s), z.right - 12f.dp(s), z.bottom - 6f.dp(s))
        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.track }
        canvas.drawRoundRect(track, 3f.dp(s), 3f.dp(s), trackPaint)
        // The fill width is the track width times progress. For example, a 100 px track at
        // progress 0.4 fills 40 px from the left.
        val fill = RectF(track.left, track.top, track.left + track.width() * progress.coerceIn(0f, 1f), track.bottom)
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent }
        canvas.drawRoundRect(fill, 3f.dp(s), 3f.dp(s), fillPaint)
    }

    /**
     * Draws a dashed accent curve from the zone's lower left to its upper right, with a primary
     * dot at the start and a larger accent dot at the end.
     */
    private fun drawRoute(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, s: Float) {
        val path = Path().apply {
            moveTo(z.left + 13f.dp(s), z.bottom - 18f.dp(s))
            cubicTo(z.centerX() - 18f.dp(s), z.top + 12f.dp(s), z.centerX() + 6f.dp(s), z.bottom - 8f.dp(s), z.right - 13f.dp(s), z.top + 18f.dp(s))
        }
        val route = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.accent.withAlpha(150)
            style = Paint.Style.STROKE
            strokeWidth = 2.5f.dp(s)
            // The dashes and gaps are each 5 dp.
            pathEffect = DashPathEffect(floatArrayOf(5f.dp(s), 5f.dp(s)), 0f)
        }
        canvas.drawPath(path, route)
        val end = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent }
        val start = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.primary }
        canvas.drawCircle(z.right - 13f.dp(s), z.top + 18f.dp(s), 5f.dp(s), end)
        canvas.drawCircle(z.left + 13f.dp(s), z.bottom - 18f.dp(s), 4f.dp(s), start)
    }

    /**
     * Draws an upper 140° gauge, slightly below the zone center, with an accent arc in proportion
     * to progress and a short baseline beneath it.
     */
    private fun drawBalanceArc(canvas: Canvas, z: RectF, p: WidgetPalette, progress: Float, s: Float) {
        val center = PointF(z.centerX(), z.centerY() + 8f.dp(s))
        val radius = min(z.width(), z.height()) * 0.34f
        val rect = RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius)
        val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.track; style = Paint.Style.STROKE; strokeWidth = 8f.dp(s); strokeCap = Paint.Cap.ROUND }
        val filled = Paint(track).apply { color = p.accent }
        // Starting at 200° and sweeping 140° gives an arc centered at 12 o'clock. For example,
        // progress 0.5 fills 70°.
        canvas.drawArc(rect, 200f, 140f, false, track)
        canvas.drawArc(rect, 200f, 140f * progress.coerceIn(0f, 1f), false, filled)
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.primary.withAlpha(70); strokeWidth = 2f.dp(s); strokeCap = Paint.Cap.ROUND }
        canvas.drawLine(center.x - 28f.dp(s), center.y + 9f.dp(s), center.x + 28f.dp(s), center.y + 9f.dp(s), line)
    }

    /**
     * Draws a round clock face with a rim, four markers at the quarter positions and two fixed
     * hands.
     */
    private fun drawClock(canvas: Canvas, z: RectF, p: WidgetPalette, snapshot: RavandWidgetSnapshot?, s: Float) {
        val center = PointF(z.centerX(), z.centerY())
        val radius = min(z.width(), z.height()) * 0.30f
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent.withAlpha(38) }
        canvas.drawCircle(center.x, center.y, radius, body)
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.primary.withAlpha(95); style = Paint.Style.STROKE; strokeWidth = 2f.dp(s) }
        canvas.drawCircle(center.x, center.y, radius, rim)
        val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.accent }
        repeat(4) { index ->
            val angle = (-90 + index * 90) * PI / 180.0
            canvas.drawCircle(center.x + cos(angle).toFloat() * radius * 0.78f, center.y + sin(angle).toFloat() * radius * 0.78f, 2f.dp(s), marker)
        }
        val hand = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.primary; strokeWidth = 2.5f.dp(s); strokeCap = Paint.Cap.ROUND }
        canvas.drawLine(center.x, center.y, center.x, center.y - radius * 0.48f, hand)
        canvas.drawLine(center.x, center.y, center.x + radius * 0.35f, center.y + 4f.dp(s), hand)
    }

    /**
     * Blends the previous frame's progress toward the current one by t. Both ends and the result
     * are kept within 0..1.
     */
    private fun interpolatedProgress(
        family: RavandWidgetFamily,
        current: RavandWidgetSnapshot?,
        previous: RavandWidgetSnapshot?,
        t: Float,
        fallbackPercent: Int?,
    ): Float {
        // Snapshot data wins over the presentation's percent. For example, no snapshot value and
        // fallbackPercent 75 gives 0.75, and with neither the value is 0.
        val currentValue = progressFor(family, current) ?: fallbackPercent?.div(100f) ?: 0f
        // When the previous snapshot gives no value, the current one is used, so the result is the
        // current value for any t.
        val previousValue = progressFor(family, previous) ?: currentValue
        // t is clamped to 0..1. For example, previous 0.2, current 0.6 and t 0.5 give 0.4.
        return (previousValue + (currentValue - previousValue) * t.coerceIn(0f, 1f)).coerceIn(0f, 1f)
    }

    /**
     * Reads each family's progress field from its snapshot section. It returns null when the
     * snapshot, the field or the nested object is missing, so the caller falls back.
     */
    private fun progressFor(family: RavandWidgetFamily, snapshot: RavandWidgetSnapshot?): Float? {
        snapshot ?: return null
        return when (family) {
            RavandWidgetFamily.WATER -> optRate(snapshot.section("water"), "rate")
            RavandWidgetFamily.FOCUS -> {
                val active = snapshot.section("focus").optJSONObject("active")
                val duration = active?.optInt("phaseDurationSeconds") ?: 0
                val remaining = active?.optInt("remainingSeconds") ?: 0
                // Elapsed share of the active phase. For example, duration 1500 s with 600 s
                // remaining gives 0.6. No active session or a zero duration gives null.
                if (duration > 0) (1f - remaining.toFloat() / duration).coerceIn(0f, 1f) else null
            }
            RavandWidgetFamily.FITNESS -> optNullableDouble(snapshot.section("fitness"), "stepRate")?.toFloat()
            RavandWidgetFamily.TASKS -> optRate(snapshot.section("tasks"), "rate")
            RavandWidgetFamily.TODAY -> optRate(snapshot.section("today"), "overallRate")
            RavandWidgetFamily.HABITS -> optRate(snapshot.section("habits"), "rate")
            RavandWidgetFamily.GOALS -> snapshot.section("goals").optJSONObject("primary")?.let { optRate(it, "rate") }
            RavandWidgetFamily.NUTRITION -> optRate(snapshot.section("nutrition"), "rate")
            RavandWidgetFamily.MEDICATIONS -> optRate(snapshot.section("medications"), "rate")
            // Sleep quality is read as a 0–10 score. For example, 7 becomes 0.7.
            RavandWidgetFamily.WELLBEING -> optNullableInt(snapshot.section("wellbeing"), "sleepQuality")?.div(10f)
            RavandWidgetFamily.BOOKS -> snapshot.section("books").optJSONObject("current")?.let { optRate(it, "progress") }
            // The travel and budget values (like fitness) are passed on unclamped here;
            // interpolatedProgress clamps the final result to 0..1.
            RavandWidgetFamily.TRAVEL -> optNullableDouble(snapshot.section("travel"), "readiness")?.toFloat()
            RavandWidgetFamily.BUDGET -> optNullableDouble(snapshot.section("budget"), "rate")?.toFloat()
            else -> null
        }
    }

    /**
     * Returns the cached font if one is set. Otherwise it tries the Flutter loader's lookup key,
     * then the raw asset path, then the system default, and caches whichever succeeds.
     */
    fun typeface(context: Context): Typeface {
        cachedTypeface?.let { return it }
        // runCatching turns a loader or asset failure into null so the next option is tried and no
        // exception reaches render.
        val loaded = runCatching {
            val lookup = FlutterInjector.instance().flutterLoader()
                .getLookupKeyForAsset("assets/fonts/iranyekan_pro/IRANYekanPro-VF.ttf")
            Typeface.createFromAsset(context.assets, lookup)
        }.getOrNull() ?: runCatching {
            Typeface.createFromAsset(context.assets, FONT_ASSET)
        }.getOrNull()
        // Typeface.DEFAULT is cached too, so once loading has failed it is not tried again while
        // the object lives.
        return (loaded ?: Typeface.DEFAULT).also { cachedTypeface = it }
    }

    /**
     * The size is sp × scale. It uses the bitmap scale rather than the user's font scale, so text
     * keeps the same proportion to the card. Bold or normal is derived from the shared base font.
     */
    private fun textPaint(typeface: Typeface, color: Int, sp: Float, scale: Float, style: Int): TextPaint {
        return TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            this.color = color
            textSize = sp.dp(scale)
            this.typeface = Typeface.create(typeface, style)
        }
    }

    /**
     * Draws one line whose right edge sits at right and whose top sits one text size above
     * baseline. Text too wide for maxWidth is cut with an end ellipsis.
     */
    private fun drawSingleRtl(canvas: Canvas, text: String, right: Float, baseline: Float, maxWidth: Float, paint: TextPaint) {
        val width = maxWidth.toInt().coerceAtLeast(1)
        // The string is ellipsized before the layout is built, so the one-line layout already
        // receives text that fits.
        val ellipsized = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END)
        // The right-to-left direction with normal alignment starts lines at the layout's right
        // edge. Because of this, placing the layout's left at right − width puts the text against
        // the right edge.
        val layout = StaticLayout.Builder.obtain(ellipsized.toString(), 0, ellipsized.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setMaxLines(1)
            .setIncludePad(false)
            .build()
        canvas.save()
        // The layout's top is moved to baseline − textSize. With includePad off, its first
        // baseline then lands close to the requested baseline.
        canvas.translate(right - width, baseline - paint.textSize)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Draws wrapped right-to-left text of up to maxLines lines. Its top is at top and its right
     * edge at right, and the last visible line ends with an ellipsis when text is cut. It returns
     * the height used so callers can advance their cursor.
     */
    private fun drawMultilineRtl(
        canvas: Canvas,
        text: String,
        right: Float,
        top: Float,
        maxWidth: Float,
        maxLines: Int,
        paint: TextPaint,
    ): Float {
        val width = maxWidth.toInt().coerceAtLeast(1)
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setMaxLines(maxLines)
            .setIncludePad(false)
            .build()
        canvas.save()
        canvas.translate(right - width, top)
        layout.draw(canvas)
        canvas.restore()
        // This is the height of the lines actually laid out. For example, a one-line title returns
        // about one line height, even when maxLines is 2.
        return layout.height.toFloat()
    }

    /**
     * Keeps the RGB channels and replaces the alpha with a value clamped to 0..255. For example,
     * withAlpha(300) gives fully opaque.
     */
    private fun Int.withAlpha(alpha: Int): Int = Color.argb(alpha.coerceIn(0, 255), Color.red(this), Color.green(this), Color.blue(this))
    /**
     * Converts a dp length to bitmap pixels using the scale computed in render. For example, 22 dp
     * at scale 1.5 is 33 px.
     */
    private fun Float.dp(scale: Float): Float = this * scale
}
