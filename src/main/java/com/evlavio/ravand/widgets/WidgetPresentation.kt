/*
 * Holds a widget's texts and progress, and accessibilityText joins the non-null eyebrow, metric,
 * title and meta in that order, then all rows.
 */
package com.evlavio.ravand.widgets

data class WidgetPresentation(
    val eyebrow: String,
    val title: String? = null,
    val metric: String? = null,
    val meta: String? = null,
    val rows: List<String> = emptyList(),
    val progress: Int? = null,
) {
    fun accessibilityText(): String =
        listOfNotNull(eyebrow, metric, title, meta).plus(rows).joinToString("\u060c ")
}
