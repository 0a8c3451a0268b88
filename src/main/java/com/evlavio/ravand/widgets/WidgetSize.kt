/*
 * Buckets widget dp dimensions into a size, where one side below a tier's limit drops it, so
 * 400×150 gives MEDIUM.
 */
package com.evlavio.ravand.widgets

enum class WidgetSize {
    COMPACT,
    MEDIUM,
    LARGE;

    companion object {
        fun from(widthDp: Int, heightDp: Int): WidgetSize = when {
            widthDp < 145 || heightDp < 140 -> COMPACT
            widthDp < 300 || heightDp < 225 -> MEDIUM
            else -> LARGE
        }
    }
}
