/*
 * Turns a string into a transparent ARGB bitmap that is trimmed to the size of its text. render
 * sizes the text from the display density and the user's font scale. It lays the text out once at
 * the full allowed width to find the widest line, then lays it out again at that narrower width
 * and draws it inside padding. The typeface comes from a per-weight cache filled by typeface,
 * which looks up the bundled font's asset key through the Flutter loader once and keeps it in
 * assetKey for later calls.
 */
package com.evlavio.ravand.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import io.flutter.FlutterInjector
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Renders widget text into bitmaps with the app's bundled variable font.
 */
internal object RavandWidgetTextBitmap {
    /**
     * RTL_END maps to ALIGN_NORMAL, which puts right-to-left paragraphs at the right edge. CENTER
     * centres each line inside the trimmed width.
     */
    enum class Align { RTL_END, CENTER }

    /**
     * Keyed by the weight after clamping to 100..900. Two threads missing the cache at once may
     * both build a typeface, and the later put wins.
     */
    private val weightedTypefaces = ConcurrentHashMap<Int, Typeface>()

    /**
     * Stays null until the first typeface call resolves it.
     */
    @Volatile
    private var assetKey: String? = null

    fun render(
        context: Context, text: String, color: Int, textSizeSp: Float, weight: Int,
        maxWidthDp: Int, maxLines: Int = 1, align: Align = Align.RTL_END,
    ): Bitmap {
        val displayMetrics = context.resources.displayMetrics
        // Render scale is clamped to the range [1, 2.25].
        val densityScale = min(displayMetrics.density, 2.25f).coerceAtLeast(1f)
        // Holds only the user's font-size setting. Example: density 3 and scaledDensity 3.45 give
        // 1.15, so renderScale is 2.25 × 1.15 = 2.5875.
        val fontScale = displayMetrics.scaledDensity / displayMetrics.density
        val renderScale = densityScale * fontScale
        // Widths and paddings use densityScale alone, so a larger font fills the same box instead
        // of widening it.
        val maxWidthPx = max(1, (maxWidthDp * densityScale).toInt())
        // At scale 2.25 the paddings are 4px across (4.5 truncated) and 3px vertically (3.375
        // truncated).
        val horizontalPaddingPx = max(2, (2f * densityScale).toInt())
        val verticalPaddingPx = max(1, (1.5f * densityScale).toInt())
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            this.color = color
            textSize = textSizeSp * renderScale
            typeface = this@RavandWidgetTextBitmap.typeface(context, weight)
        }
        // A single space keeps one line's height, so blank text still yields a bitmap of normal
        // line height.
        val source = if (text.isBlank()) " " else text
        val alignment = when (align) {
            Align.RTL_END -> Layout.Alignment.ALIGN_NORMAL
            Align.CENTER -> Layout.Alignment.ALIGN_CENTER
        }
        val measureLayout = StaticLayout.Builder.obtain(
            source, 0, source.length, paint, maxWidthPx - horizontalPaddingPx * 2,
        )
            .setAlignment(alignment)
            // Falls back to RTL when the text has no strong directional character.
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false)
            .build()
        // Starting at 1 keeps the measured width above zero even when every line is empty.
        var measuredWidth = 1f
        for (i in 0 until measureLayout.lineCount) {
            measuredWidth = max(measuredWidth, measureLayout.getLineWidth(i))
        }
        // Example: a widest line of 101.3px with 4px padding gives ceil 102 + 8 = 110px, capped at
        // maxWidthPx and kept at least 2.
        val wrapWidth = (ceil(measuredWidth).toInt() +
            horizontalPaddingPx * 2).coerceAtMost(maxWidthPx).coerceAtLeast(2)
        // Laying the text out again at the trimmed width makes CENTER alignment centre inside the
        // bitmap's own box rather than inside the full maximum width.
        val layout = StaticLayout.Builder.obtain(
            source, 0, source.length, paint, wrapWidth - horizontalPaddingPx * 2,
        )
            .setAlignment(alignment)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false)
            .build()
        // Height is the laid-out text plus vertical padding above and below, never less than 2px.
        val bitmap = Bitmap.createBitmap(
            wrapWidth, max(2, layout.height + verticalPaddingPx * 2),
            Bitmap.Config.ARGB_8888,
        )
        bitmap.eraseColor(Color.TRANSPARENT)
        // Publish the render density so the host sizes the bitmap in dp.
        bitmap.density = (160f * densityScale).toInt()
        Canvas(bitmap).run {
            // Shifting by the paddings places the text inside the transparent margin on every
            // side.
            translate(horizontalPaddingPx.toFloat(), verticalPaddingPx.toFloat())
            layout.draw(this)
        }
        return bitmap
    }

    /**
     * Calls with weights that clamp to the same value share one cached typeface.
     */
    private fun typeface(context: Context, weight: Int): Typeface {
        val clampedWeight = weight.coerceIn(100, 900)
        weightedTypefaces[clampedWeight]?.let { return it }
        // Flutter stores bundled assets under its own lookup path, so the asset path is converted
        // once and then reused.
        val key = assetKey ?: FlutterInjector.instance().flutterLoader()
            .getLookupKeyForAsset("assets/fonts/iranyekan_pro/IRANYekanPro-VF.ttf")
            .also { assetKey = it }
        // Variable-font settings need API 26. Any failure while building becomes null and uses the
        // static path below.
        val variable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                Typeface.Builder(context.assets, key)
                    .setFontVariationSettings("'wght' $clampedWeight").build()
            }.getOrNull()
        } else null
        // Without variation support, heavy weights fall back to a synthetic bold.
        val real = variable ?: runCatching {
            val base = Typeface.createFromAsset(context.assets, key)
            if (clampedWeight >= 600) Typeface.create(base, Typeface.BOLD) else base
        }.getOrElse { RavandWidgetArtwork.typeface(context) }
        // One typeface is cached per weight.
        weightedTypefaces[clampedWeight] = real
        return real
    }
}
