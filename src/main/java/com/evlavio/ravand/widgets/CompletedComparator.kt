/*
 * Orders task JSON objects by their completed flag, false before true; a missing flag reads as
 * false, so that task counts as open.
 */
package com.evlavio.ravand.widgets

import org.json.JSONObject

/** Open tasks sort before completed ones. */
class CompletedComparator : Comparator<JSONObject> {
    override fun compare(
        left: JSONObject,
        right: JSONObject,
    ): Int = compareValues(
        left.optBoolean("completed"),
        right.optBoolean("completed"),
    )
}
