package com.evlavio.ravand.widgets

import org.json.JSONObject

/** Ties of the base order are broken by task time; tasks without one sort last. */
class TaskTimeComparator(
    private val base: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(
        left: JSONObject,
        right: JSONObject,
    ): Int {
        val baseResult = base.compare(left, right)
        if (baseResult != 0) return baseResult
        // A missing time becomes "99:99", which sorts after labels such as "23:59" in string
        // order.
        val leftTime = RavandWidgetNativeViews.taskTimeLabel(left) ?: "99:99"
        val rightTime = RavandWidgetNativeViews.taskTimeLabel(right) ?: "99:99"
        return compareValues(leftTime, rightTime)
    }
}
