/*
 * Builds the Persian type label, title and message shown for an alarm from its JSON record, with
 * defaults for any missing fields. An alarm from a non-personal source in "private" mode gets only
 * generic text. For titles, any mode other than "full" hides the stored label behind a per-source
 * phrase. Personal alarms always show their stored label and kind-based wording.
 */
package com.evlavio.ravand.alarm

import org.json.JSONObject

object AlarmPresentation {
    fun typeLabel(alarm: JSONObject): String {
        val source = alarm.optString("sourceType", "personal")
        val privacy = alarm.optString("privacyMode", "full")
        // For example, a medication alarm with privacyMode "private" gets the generic alarm label
        // instead of the medication label.
        if (source != "personal" && privacy == "private") return "آلارم"
        // Unknown sources fall through to the alarmKind lookup, just as personal ones do, and an
        // unknown kind is treated as wakeUp.
        return when (source) {
            "habit" -> "عادت"
            "task" -> "کار"
            "medication" -> "دارو"
            else -> when (alarm.optString("alarmKind", "wakeUp")) {
                "personal" -> "شخصی"
                "reminder" -> "یادآوری"
                "focus" -> "تمرکز"
                else -> "بیدارباش"
            }
        }
    }

    fun title(alarm: JSONObject): String {
        val source = alarm.optString("sourceType", "personal")
        val privacy = alarm.optString("privacyMode", "full")
        val storedLabel = alarm.optString("label", "آلارم روند")
        // A personal alarm keeps its stored label even in private mode, because only non-personal
        // sources are masked.
        return if (source != "personal" && privacy != "full") {
            when {
                privacy == "private" -> "آلارم روند"
                source == "medication" -> "زمان یک دارو رسیده"
                source == "habit" -> "وقت یک عادت مهمه"
                source == "task" -> "یک کار مهم داری"
                else -> "آلارم روند"
            }
        } else {
            storedLabel
        }
    }

    fun message(alarm: JSONObject): String {
        val source = alarm.optString("sourceType", "personal")
        val privacy = alarm.optString("privacyMode", "full")
        // Messages mask only in "private" mode. Other non-full modes still get the per-source text
        // below, which contains no stored details.
        if (privacy == "private" && source != "personal") {
            return "برای جزئیات، روند رو باز کن."
        }
        return when (source) {
            "habit" -> "یه قدم کوچیک برای ادامه\u200cی روندت 🌱"
            "task" -> "وقتشه؛ آروم شروعش کن 🌿"
            "medication" -> "برای ثبت این نوبت، روند رو باز کن."
            else -> when (alarm.optString("alarmKind", "wakeUp")) {
                "personal" -> "زمان آلارم شخصی\u200cات رسیده."
                "reminder" -> "یادآوریت رسیده؛ ببین چه چیزی منتظرت بوده 🌿"
                "focus" -> "زمان تمرکزه؛ آروم شروع کن."
                else -> "وقت بیدار شدنه؛ آروم روزت رو شروع کن 🌤️"
            }
        }
    }
}
