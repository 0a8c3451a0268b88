/*
 * Null-tolerant JSON readers that return empty, clamped or null values instead of failing.
 */
@file:JvmName("RavandWidgetStoreKt")

package com.evlavio.ravand.widgets

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    return buildSet {
        for (index in 0 until length()) {
            // Only non-blank strings are kept; numbers, nulls and nested values are skipped, and
            // duplicates collapse.
            when (val value = opt(index)) {
                is String -> if (value.isNotBlank()) add(value)
            }
        }
    }
}

fun JSONObject.optObjectList(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) array.optJSONObject(index)?.let(::add)
    }
}

/**
 * A missing or non-numeric value reads as 0; 1.4 becomes 1.0.
 */
fun JSONObject.optRate(key: String): Float = optDouble(key, 0.0).toFloat().coerceIn(0f, 1f)

fun JSONObject.optNullableDouble(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { it.isFinite() } else null

fun JSONObject.optNullableInt(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null
