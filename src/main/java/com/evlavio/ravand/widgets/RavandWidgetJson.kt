/*
 * Null-tolerant JSON readers that return empty, clamped or null values instead of failing.
 */
package com.evlavio.ravand.widgets

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    return buildSet {
        for (index in 0 until length()) {
            // Only non-blank strings are kept; numbers, nulls and nested values are skipped, and
            // duplicates collapse.
            val value = opt(index)
            if (value is String && value.isNotBlank()) add(value)
        }
    }
}

fun optObjectList(json: JSONObject, key: String): List<JSONObject> {
    val array = json.optJSONArray(key) ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) array.optJSONObject(index)?.let(::add)
    }
}

/**
 * A missing or non-numeric value reads as 0; 1.4 becomes 1.0.
 */
fun optRate(json: JSONObject, key: String): Float = json.optDouble(key, 0.0).toFloat().coerceIn(0f, 1f)

fun optNullableDouble(json: JSONObject, key: String): Double? =
    if (json.has(key) && !json.isNull(key)) json.optDouble(key).takeIf { it.isFinite() } else null

fun optNullableInt(json: JSONObject, key: String): Int? =
    if (json.has(key) && !json.isNull(key)) json.optInt(key) else null
