/*
 * Defines every widget family with its id, display title, a feature id, a default variant and two
 * flags. The sensitive flag picks a family's default privacy mode. exposedOnSystemSurface decides
 * which families go into systemEntries, and systemEntries is the only list that fromId searches.
 * The bridge relies on fromId, defaultVariant and defaultPrivacy to fill in pin requests that
 * leave arguments out.
 */
package com.evlavio.ravand.widgets

/**
 * Widget families with their identifier, title, destination feature, default
 * variant, privacy sensitivity and system surface exposure.
 */
enum class RavandWidgetFamily(
    val id: String,
    val title: String,
    val featureId: String?,
    val defaultVariant: String,
    val sensitive: Boolean,
    val exposedOnSystemSurface: Boolean,
) {
    /**
     * Arguments are id, title, featureId, defaultVariant, sensitive and exposedOnSystemSurface, in
     * that order; TODAY is the only family with no featureId.
     */
    TODAY("today", "امروز", null, "today_pulse", false, false),
    TASKS("tasks", "کارها", "tasks", "tasks_list", false, true),
    HABITS("habits", "عادت‌ها", "habits", "habits_today", false, false),
    CALENDAR("calendar", "تقویم", "calendar", "calendar_next", false, false),
    FOCUS("focus", "تمرکز", "focus", "focus_session", false, true),
    GOALS("goals", "اهداف", "goals", "goals_primary", false, false),
    NOTES("notes", "یادداشت‌ها", "notes", "notes_pinned", true, false),
    WATER("water", "آب", "water", "water_daily", false, true),
    /**
     * featureId need not equal id: FITNESS maps to sports and WELLBEING to sleep_mood.
     */
    FITNESS("fitness", "گام‌شمار", "sports", "fitness_steps", false, true),
    WEIGHT("weight", "وزن", "weight", "weight_latest", false, true),
    NUTRITION("nutrition", "تغذیه", "nutrition", "nutrition_daily", false, false),
    MEDICATIONS("medications", "داروها", "medications", "medications_next", true, true),
    CYCLE("cycle", "پریود", "cycle", "cycle_status", true, true),
    WELLBEING("wellbeing", "حال و انرژی", "sleep_mood", "wellbeing_energy", false, true),
    EDUCATION("education", "تحصیل", "education", "education_next", false, false),
    BOOKS("books", "کتاب‌ها", "books", "books_current", false, false),
    TRAVEL("travel", "آلارم سفر", "travel", "travel_countdown", false, true),
    BUDGET("budget", "بودجه", "budget", "budget_month", true, true),
    ALARMS("alarms", "آلارم", "alarms", "alarms_next", false, false);

    /**
     * The sensitive families NOTES, MEDICATIONS, CYCLE and BUDGET start DISCREET, and every other
     * family starts STANDARD.
     */
    val defaultPrivacy: RavandWidgetPrivacyMode
        get() =
            if (sensitive) RavandWidgetPrivacyMode.DISCREET
            else RavandWidgetPrivacyMode.STANDARD

    /**
     * The when has no else branch, so a family added without a symbol fails to compile.
     */
    val symbol: String
        get() = when (this) {
            TODAY -> "◉"
            TASKS -> "✓"
            HABITS -> "↻"
            CALENDAR -> "◫"
            FOCUS -> "◎"
            GOALS -> "◆"
            NOTES -> "✎"
            WATER -> "≈"
            FITNESS -> "↗"
            WEIGHT -> "◇"
            NUTRITION -> "◐"
            MEDICATIONS -> "+"
            CYCLE -> "◌"
            WELLBEING -> "☾"
            EDUCATION -> "▤"
            BOOKS -> "▥"
            TRAVEL -> "⌁"
            BUDGET -> "¤"
            ALARMS -> "◷"
        }

    companion object {
        /**
         * Built once, in declaration order, and ten families pass the filter: TASKS, FOCUS, WATER,
         * FITNESS, WEIGHT, MEDICATIONS, CYCLE, WELLBEING, TRAVEL and BUDGET.
         */
        val systemEntries: List<RavandWidgetFamily> = entries.filter {
            it.exposedOnSystemSurface
        }

        /**
         * Matches only exposed families by exact id, so null, unknown ids and unexposed ids such
         * as "notes" or "today" all fall back to TASKS.
         */
        fun fromId(value: String?): RavandWidgetFamily =
            systemEntries.firstOrNull { it.id == value } ?: TASKS
    }
}
