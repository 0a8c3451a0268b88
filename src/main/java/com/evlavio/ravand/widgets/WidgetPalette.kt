/*
 * Builds the colors a widget is drawn with, chosen by widget family and by dark or light mode.
 * forFamily picks one accent per family and mode, then derives the rest from it: a gradient end
 * made by mixing a fixed base toward the accent, and a translucent copy of the accent. Background
 * start, text and track colors depend only on the mode. The helpers work on plain ARGB Ints and
 * keep no state, so each call returns a fresh palette from its two arguments alone.
 */
package com.evlavio.ravand.widgets

import android.graphics.Color

data class WidgetPalette(
    val backgroundStart: Int,
    val backgroundEnd: Int,
    val primary: Int,
    val secondary: Int,
    val accent: Int,
    val accentSoft: Int,
    val track: Int,
) {
    companion object {
        /**
         * The when is an expression with no else branch, so it must name every family, and a new
         * family needs its own light and dark accent here.
         */
        fun forFamily(family: RavandWidgetFamily, dark: Boolean): WidgetPalette {
            val accent = when (family) {
                RavandWidgetFamily.TODAY -> if (dark) Color.rgb(174, 216, 210) else Color.rgb(55, 111, 104)
                RavandWidgetFamily.TASKS -> if (dark) Color.rgb(201, 205, 234) else Color.rgb(82, 93, 149)
                RavandWidgetFamily.HABITS -> if (dark) Color.rgb(181, 211, 184) else Color.rgb(75, 113, 82)
                RavandWidgetFamily.CALENDAR -> if (dark) Color.rgb(224, 190, 178) else Color.rgb(160, 82, 59)
                RavandWidgetFamily.FOCUS -> if (dark) Color.rgb(208, 199, 232) else Color.rgb(112, 93, 153)
                RavandWidgetFamily.GOALS -> if (dark) Color.rgb(174, 216, 210) else Color.rgb(55, 111, 104)
                RavandWidgetFamily.NOTES -> if (dark) Color.rgb(225, 203, 155) else Color.rgb(134, 97, 35)
                RavandWidgetFamily.WATER -> if (dark) Color.rgb(125, 203, 224) else Color.rgb(39, 107, 128)
                RavandWidgetFamily.FITNESS -> if (dark) Color.rgb(181, 211, 184) else Color.rgb(56, 108, 84)
                RavandWidgetFamily.WEIGHT -> if (dark) Color.rgb(126, 224, 197) else Color.rgb(31, 145, 126)
                RavandWidgetFamily.NUTRITION -> if (dark) Color.rgb(225, 203, 155) else Color.rgb(120, 84, 47)
                RavandWidgetFamily.MEDICATIONS -> if (dark) Color.rgb(139, 190, 255) else Color.rgb(54, 112, 201)
                RavandWidgetFamily.CYCLE -> if (dark) Color.rgb(247, 151, 187) else Color.rgb(207, 64, 119)
                RavandWidgetFamily.WELLBEING -> if (dark) Color.rgb(208, 199, 232) else Color.rgb(101, 79, 128)
                RavandWidgetFamily.EDUCATION -> if (dark) Color.rgb(174, 207, 226) else Color.rgb(65, 103, 133)
                RavandWidgetFamily.BOOKS -> if (dark) Color.rgb(225, 203, 155) else Color.rgb(117, 85, 51)
                RavandWidgetFamily.TRAVEL -> if (dark) Color.rgb(174, 216, 210) else Color.rgb(57, 107, 100)
                RavandWidgetFamily.BUDGET -> if (dark) Color.rgb(193, 210, 155) else Color.rgb(90, 113, 50)
                RavandWidgetFamily.ALARMS -> if (dark) Color.rgb(208, 199, 232) else Color.rgb(95, 84, 134)
            }
            val background = if (dark) Color.rgb(24, 35, 33) else Color.rgb(251, 252, 250)
            // Tints the gradient end toward the accent, 12 percent in dark mode and 8 in light, so
            // each family's background differs while staying near neutral.
            val gradientEnd = if (dark) {
                blend(Color.rgb(34, 48, 45), accent, 0.12f)
            } else {
                blend(Color.rgb(232, 238, 234), accent, 0.08f)
            }
            return WidgetPalette(
                backgroundStart = background,
                backgroundEnd = gradientEnd,
                primary = if (dark) Color.rgb(228, 238, 235) else Color.rgb(36, 49, 47),
                secondary = if (dark) Color.rgb(170, 184, 180) else Color.rgb(100, 113, 110),
                accent = accent,
                accentSoft = withAlpha(accent, if (dark) 70 else 46),
                track = if (dark) Color.rgb(57, 61, 63) else Color.rgb(225, 223, 216),
            )
        }

        private fun withAlpha(color: Int, alpha: Int): Int =
            Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

        /**
         * This is a linear mix per channel, where amount 0 gives base and 1 gives overlay. For
         * TODAY in dark mode, red is 34 × 0.88 + 174 × 0.12 = 50.8, and toInt truncates that to
         * 50. Input alpha is ignored, and Color.rgb makes the result opaque.
         */
        private fun blend(base: Int, overlay: Int, amount: Float): Int {
            val inverse = 1f - amount
            return Color.rgb(
                (Color.red(base) * inverse + Color.red(overlay) * amount).toInt(),
                (Color.green(base) * inverse + Color.green(overlay) * amount).toInt(),
                (Color.blue(base) * inverse + Color.blue(overlay) * amount).toInt(),
            )
        }
    }
}
