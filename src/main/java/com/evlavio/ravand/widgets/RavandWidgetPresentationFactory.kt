/*
 * Turns a widget family, a variant id, appearance settings, an optional data snapshot and a widget
 * size into one WidgetPresentation, which holds an eyebrow, a title, a metric, a meta line, text
 * rows and an integer percent. The work starts in create, which runs shared gates on the snapshot
 * and then hands off to one private builder per family. Each builder reads its own JSON section
 * with org.json opt* calls, so missing keys become 0, false, an empty string or null instead of
 * exceptions. Each builder then picks a layout from the size and variant id and ends in one of the
 * small helpers at the bottom or in a direct WidgetPresentation. The object holds no state, so
 * calls can run in any order.
 */
package com.evlavio.ravand.widgets

import org.json.JSONObject

internal object RavandWidgetPresentationFactory {
    /**
     * Runs gates in a fixed order before any family builder sees data: no snapshot, family not
     * available, snapshot not for today, section missing, then section marked not ready. The first
     * gate that fails returns a placeholder. This order means a snapshot from yesterday shows a
     * syncing state even when the family is disabled only in that stale snapshot, because
     * isAvailable is checked first on the same object.
     */
    fun create(
        family: RavandWidgetFamily,
        variantId: String,
        appearance: RavandWidgetAppearance,
        snapshot: RavandWidgetSnapshot?,
        size: WidgetSize,
    ): WidgetPresentation {
        // A null snapshot returns early here, so every later line can use currentSnapshot as
        // non-null.
        val currentSnapshot = snapshot ?: return syncing(family.title, "در حال آماده‌سازی داده‌ها")
        if (!currentSnapshot.isAvailable(family)) {
            // This is the one gate that returns unavailable rather than syncing, so its meta line
            // points to settings instead of a refresh.
            return unavailable(family.title, "این بخش در روند غیرفعال است")
        }
        if (!currentSnapshot.isForToday) {
            return syncing(family.title, "اطلاعات امروز در حال تازه‌شدن است")
        }
        val sectionName = family.sectionName()
        // The section name comes from the family, and a missing section is treated as still
        // syncing rather than as empty data, so builders never run against an absent section.
        if (!currentSnapshot.hasSection(sectionName)) {
            return syncing(family.title, "در حال همگام‌سازی")
        }
        val section = currentSnapshot.section(sectionName)
        // The key must be present and false to block. A section without dataReady counts as ready,
        // and so does one where the key holds true.
        if (section.has("dataReady") && !section.optBoolean("dataReady", true)) {
            return syncing(family.title, "در حال همگام‌سازی")
        }
        // The when has no else branch, so a new family value will not compile until it gets a
        // builder here.
        return when (family) {
            RavandWidgetFamily.TODAY -> today(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.TASKS -> tasks(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.HABITS -> habits(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.CALENDAR -> calendar(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.FOCUS -> focus(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.GOALS -> goals(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.NOTES -> notes(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.WATER -> water(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.FITNESS -> fitness(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.WEIGHT -> weight(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.NUTRITION -> nutrition(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.MEDICATIONS -> medications(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.CYCLE -> cycle(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.WELLBEING -> wellbeing(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.EDUCATION -> education(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.BOOKS -> books(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.TRAVEL -> travel(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.BUDGET -> budget(currentSnapshot, variantId, size, appearance)
            RavandWidgetFamily.ALARMS -> alarms(currentSnapshot, variantId, size, appearance)
        }
    }

    /**
     * Mixes tasks and habits into one day view. For example, 3 of 5 tasks and 1 of 2 habits give
     * completed 4 and total 7, while the percent comes separately from overallRate.
     */
    private fun today(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("today")
        val completed = section.optInt("completedTasks") + section.optInt("completedHabits")
        val total = section.optInt("totalTasks") + section.optInt("totalHabits")
        val progress = optRate(section, "overallRate")
        val next = section.optJSONObject("nextTask")
        // COMPACT size overrides the variant id, so a small widget always gets the metric layout
        // whatever variant was chosen.
        return if (size == WidgetSize.COMPACT || variantId == "today_progress") {
            // A total of zero switches both the value and the meta to idle text, so the percent is
            // never shown for an empty day, even though progress still feeds the bar.
            metric("امروز", if (total == 0) "آرام" else "${(progress * 100).toInt()}٪", if (total == 0) "برنامه‌ای ثبت نشده" else "$completed از $total مورد", progress)
        } else when (variantId) {
            "today_next_up" -> editorial("ادامه روز", next?.optString("title").orFallback("برنامه امروز آزاد است"), next?.taskMeta().orFallback("برای افزودن، روند را باز کنید"))
            "today_schedule" -> timeline("برنامه امروز", optObjectList(section, "tasks").take(rowLimit(size, appearance)).map { it.optString("title").orFallback("کار") }, "برای امروز کاری نمانده")
            else -> pulse("نبض امروز", next?.optString("title").orFallback("ادامه روز آزاد است"), if (total == 0) "بدون فشار؛ هر وقت خواستی شروع کن" else "$completed از $total مورد انجام شده", "${(progress * 100).toInt()}٪", progress)
        }
    }

    /**
     * remaining is clamped at zero: completed 7 and total 5 give 0, not -2.
     */
    private fun tasks(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("tasks")
        val completed = section.optInt("completed")
        val total = section.optInt("total")
        val rate = optRate(section, "rate")
        val items = optObjectList(section, "items")
        val remaining = (total - completed).coerceAtLeast(0)
        // The minimal variant shows the remaining count as its value and passes a null progress
        // through takeUnless, so it draws no bar. The progress variant shows the percent together
        // with the bar.
        return if (size == WidgetSize.COMPACT || variantId == "tasks_minimal" || variantId == "tasks_progress") {
            metric(if (variantId == "tasks_minimal") "کارها" else "پیشرفت کارها", if (variantId == "tasks_minimal") remaining.toString() else "${(rate * 100).toInt()}٪", if (remaining == 0) "چیزی باقی نمانده" else "$remaining کار باقی مانده", rate.takeUnless { variantId == "tasks_minimal" })
        } else when {
            // The list layout keeps only items whose completed flag is false. Items without the
            // key count as open, because optBoolean defaults to false.
            variantId == "tasks_list" || size == WidgetSize.LARGE -> timeline("کارهای امروز", items.filter { !it.optBoolean("completed") }.take(rowLimit(size, appearance)).map { it.optString("title").orFallback("کار") }, "برای امروز چیزی نمانده")
            else -> {
                // The next task is the first open item in the order the snapshot lists them.
                val next = items.firstOrNull { !it.optBoolean("completed") }
                editorial("کار بعدی", next?.optString("title").orFallback("برای امروز چیزی نمانده"), next?.taskMeta().orFallback("روز را سبک ادامه بده"))
            }
        }
    }

    /**
     * Habits use the same completed, total and rate keys as tasks. The list layout does not filter
     * out finished habits.
     */
    private fun habits(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("habits")
        val completed = section.optInt("completed")
        val total = section.optInt("total")
        val rate = optRate(section, "rate")
        val items = optObjectList(section, "items")
        return if (size == WidgetSize.COMPACT || variantId == "habits_progress") {
            // With total 0 the value becomes a dash, but rate is still passed on, so the bar
            // follows whatever rate the section holds.
            metric("عادت‌ها", if (total == 0) "—" else "$completed/$total", if (total == 0) "برای امروز عادتی نیست" else "ریتم امروز", rate)
        } else if (variantId == "habits_rhythm") {
            // Only the percent is dashed for total 0. The title still reads "0 از 0".
            pulse("ریتم عادت‌ها", "$completed از $total", "پیوستگی امروز", if (total == 0) "—" else "${(rate * 100).toInt()}٪", rate)
        } else {
            timeline("عادت‌های امروز", items.take(rowLimit(size, appearance)).map { it.optString("title").orFallback("عادت") }, "برای امروز عادتی نیست")
        }
    }

    /**
     * The next event is simply the first entry of events. The builder does no time sorting or
     * filtering, so the snapshot order decides what counts as next.
     */
    private fun calendar(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val events = optObjectList(snapshot.section("calendar"), "events")
        val next = events.firstOrNull()
        return if (size == WidgetSize.COMPACT || variantId == "calendar_compact") {
            // The compact value is the event count, or an idle word when the list is empty, and no
            // progress bar is drawn.
            metric("تقویم", if (events.isEmpty()) "آزاد" else events.size.toString(), next?.eventMeta().orFallback("رویدادی برای امروز نیست"), null)
        } else if (variantId == "calendar_agenda" || size == WidgetSize.LARGE) {
            // Each row puts the event meta before the title. trim drops the padding when eventMeta
            // yields an empty string.
            timeline("برنامه امروز", events.take(rowLimit(size, appearance)).map { "${it.eventMeta()}  ${it.optString("title").orFallback("رویداد")}".trim() }, "ادامه روز آزاد است")
        } else {
            editorial("رویداد بعدی", next?.optString("title").orFallback("ادامه روز آزاد است"), next?.eventMeta().orFallback("رویدادی ثبت نشده"))
        }
    }

    /**
     * The presence of the active object decides whether a session is running. todayMinutes
     * defaults to 0 when missing.
     */
    private fun focus(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("focus")
        val minutes = section.optInt("todayMinutes")
        val active = section.optJSONObject("active")
        return if (size == WidgetSize.COMPACT || variantId == "focus_daily") {
            metric("تمرکز امروز", minutes.toString(), "دقیقه متمرکز", null)
        } else if (variantId == "focus_session" && active != null) {
            // The round line reads optInt values, so a missing totalRounds shows as 0.
            editorial("جلسه فعلی", formatDuration(active.optInt("remainingSeconds")), "دور ${active.optInt("round")} از ${active.optInt("totalRounds")}")
        } else {
            editorial(if (active == null) "تمرکز" else "در حال تمرکز", if (active == null) "شروع یک جلسه آرام" else formatDuration(active.optInt("remainingSeconds")), "$minutes دقیقه امروز")
        }
    }

    /**
     * A missing primary goal returns unavailable straight from the builder, bypassing the layout
     * choice.
     */
    private fun goals(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val goal = snapshot.section("goals").optJSONObject("primary") ?: return unavailable("اهداف", "هدف فعالی ثبت نشده")
        val rate = optRate(goal, "rate")
        return if (size == WidgetSize.COMPACT || variantId == "goals_progress") {
            metric("هدف اصلی", "${(rate * 100).toInt()}٪", goal.optString("title").orFallback("هدف"), rate)
        } else if (variantId == "goals_milestone") {
            // Without a nextMilestone the title falls back to a generic line, while the meta
            // always names the goal.
            val next = goal.optJSONObject("nextMilestone")
            editorial("قدم بعدی", next?.optString("title").orFallback("ادامه مسیر هدف"), goal.optString("title").orFallback("هدف اصلی"))
        } else {
            pulse("هدف اصلی", goal.optString("title").orFallback("هدف"), "در مسیر", "${(rate * 100).toInt()}٪", rate)
        }
    }

    /**
     * Reads no section data for the quick variant or for COMPACT size, so that layout looks the
     * same whatever the snapshot holds.
     */
    private fun notes(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        return when {
            variantId == "notes_quick" || size == WidgetSize.COMPACT -> editorial("یادداشت سریع", "یک فکر را ثبت کن", "برای نوشتن لمس کنید")
            else -> {
                // Only the first pinned note is used.
                val pinned = optObjectList(snapshot.section("notes"), "pinned").firstOrNull()
                // In DISCREET mode the note title is replaced by a fixed label, and in every mode
                // the meta line is a fixed literal, so no note content beyond the title can reach
                // the widget.
                editorial("سنجاق‌شده", pinned?.let { if (appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET) "یادداشت سنجاق‌شده" else it.optString("title").orFallback("یادداشت") } ?: "یادداشتی سنجاق نشده", pinned?.let { "متن یادداشت روی صفحه اصلی نمایش داده نمی‌شود" } ?: "از داخل روند سنجاق کنید")
            }
        }
    }

    /**
     * Amounts are read as doubles with an explicit 0.0 default, so missing values become zero, not
     * NaN.
     */
    private fun water(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("water")
        val ml = section.optDouble("amountMl", 0.0)
        val goal = section.optDouble("goalMl", 0.0)
        val rate = optRate(section, "rate")
        // At 1000 ml or more the amount is shown in liters: 1500 ml is divided to 1.5 before
        // oneDecimal, while 750 stays "750 ml".
        val amount = if (ml >= 1000) "${(ml / 1000).oneDecimal()} L" else "${ml.toInt()} ml"
        return if (size == WidgetSize.COMPACT || variantId == "water_progress") {
            // When there is no positive goal, the value shows the raw amount instead of a percent
            // and the progress becomes null, so no bar is drawn.
            metric("آب امروز", if (goal > 0) "${(rate * 100).toInt()}٪" else amount, if (goal > 0) "$amount از ${goal.toInt()} ml" else "آب ثبت‌شدهٔ امروز", rate.takeIf { goal > 0 })
        } else if (variantId == "water_daily") {
            editorial("آب امروز", amount, "${section.optInt("entryCount")} ثبت · هدف ${goal.toInt()} ml")
        } else {
            // The pulse layout uses the same percent for both its meta and its value. The bar is
            // clamped inside pulse, but the text is not.
            pulse("آب امروز", amount, "${(rate * 100).toInt()}٪ از هدف روز", "${(rate * 100).toInt()}٪", rate)
        }
    }

    /**
     * Step data is shown only when stepAccessStatus is exactly "allowed". A missing key reads as
     * an empty string and lands in one of the two locked messages.
     */
    private fun fitness(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("fitness")
        val status = section.optString("stepAccessStatus")
        if (status != "allowed") {
            // premiumLocked decides between the upsell text and the still-checking text. When it
            // is missing it is false, so the checking text shows.
            return if (section.optBoolean("stepPremiumLocked")) {
                editorial(
                    "گام‌شمار",
                    "با روند پریمیوم",
                    "ثبت خودکار قدم‌ها در پریمیوم در دسترس است",
                )
            } else {
                editorial(
                    "گام‌شمار",
                    "در حال بررسی دسترسی",
                    "بعد از تأیید اشتراک، اطلاعات قدم‌ها نمایش داده می‌شود",
                )
            }
        }
        val steps = section.optInt("steps")
        val stepGoal = optNullableInt(section, "stepGoal")
        // stepRate stays null when absent, which turns off the bar instead of showing 0%.
        val rate = optNullableDouble(section, "stepRate")?.toFloat()
        if (size == WidgetSize.COMPACT) {
            return metric(
                title = "قدم امروز",
                value = steps.formatNumber(),
                meta = stepGoal?.let { "هدف ${it.formatNumber()}" } ?: "امروز",
                progress = rate,
            )
        }

        // Meters are converted to kilometers before oneDecimal: 2350 m becomes 2.35 km.
        val distance = section.optDouble("walkMeters", 0.0) / 1000.0
        val activeMinutes = section.optInt("activeMinutes")
        val calories = optNullableDouble(section, "estimatedCalories")
        // This full layout builds WidgetPresentation directly. Its percent is not clamped the way
        // metric clamps it: a stepRate of 1.2 gives 120 here, but 100 in the COMPACT branch.
        return WidgetPresentation(
            eyebrow = "گام‌شمار",
            metric = "${steps.formatNumber()} قدم",
            meta = stepGoal?.let { "هدف روزانه ${it.formatNumber()} قدم" } ?: "حرکت امروز",
            rows = listOfNotNull(
                "${distance.oneDecimal()} کیلومتر",
                "$activeMinutes دقیقه فعال",
                calories?.let { "${it.toInt()} کالری" },
            ),
            progress = rate?.let { (it * 100).toInt() },
        )
    }

    private fun weight(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("weight")
        // Without a latest weight the builder returns unavailable, and the delta, BMI and target
        // keys are never read.
        val latest = optNullableDouble(section, "latestKg") ?: return unavailable(
            "وزن",
            "هنوز وزنی ثبت نشده",
        )
        val delta = optNullableDouble(section, "weeklyDeltaKg")
        val bmi = optNullableDouble(section, "bmi")
        return if (size == WidgetSize.COMPACT) {
            metric(
                title = "وزن",
                value = latest.oneDecimal(),
                meta = "کیلوگرم",
                progress = null,
            )
        } else {
            val distance = optNullableDouble(section, "targetDistanceKg")
            WidgetPresentation(
                eyebrow = "وزن",
                metric = "${latest.oneDecimal()} کیلو",
                meta = delta?.let { "هفته · ${if (it > 0) "+" else ""}${it.oneDecimal()} کیلو" }
                    ?: "آخرین ثبت",
                rows = listOfNotNull(
                    bmi?.let { "BMI ${it.oneDecimal()}" },
                    distance?.let {
                        // Distances up to 0.01 kg count as already in the target range, which
                        // absorbs rounding noise around zero.
                        if (it <= 0.01) "در بازهٔ هدف"
                        else "${it.oneDecimal()} کیلو تا بازهٔ هدف"
                    },
                ),
                progress = null,
            )
        }
    }

    private fun nutrition(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("nutrition")
        val calories = section.optDouble("calories", 0.0)
        val goal = section.optDouble("goalCalories", 0.0)
        val rate = optRate(section, "rate")
        return if (size == WidgetSize.COMPACT || variantId == "nutrition_daily") {
            // The daily metric passes rate even when the goal is zero. Only the meta text changes
            // with the goal.
            metric("تغذیه امروز", calories.toInt().toString(), if (goal > 0) "از ${goal.toInt()} کیلوکالری" else "کیلوکالری", rate)
        } else if (variantId == "nutrition_macros") {
            // Arguments are positional in the order eyebrow, title, metric, meta, rows,
            // progress. org.json's optDouble without a default returns NaN for a missing
            // key, and NaN.toInt() is 0, so missing macros show as "0 گرم". The percent here is
            // not clamped: a rate of 1.3 gives 130.
            WidgetPresentation("درشت‌مغذی‌ها", null, "${section.optDouble("protein").toInt()} گرم", "پروتئین", listOf("کربوهیدرات ${section.optDouble("carbohydrate").toInt()} گرم", "چربی ${section.optDouble("fat").toInt()} گرم"), if (goal > 0) (rate * 100).toInt() else null)
        } else {
            // Recent meals use the same row cap as other lists. The calorie value is read with
            // optDouble without a default.
            timeline("وعده‌های اخیر", optObjectList(section, "entries").take(rowLimit(size, appearance)).map { "${it.optString("name").orFallback("وعده")} · ${it.optDouble("calories").toInt()}" }, "هنوز چیزی ثبت نشده")
        }
    }

    private fun medications(
        snapshot: RavandWidgetSnapshot,
        variantId: String,
        size: WidgetSize,
        appearance: RavandWidgetAppearance,
    ): WidgetPresentation {
        val section = snapshot.section("medications")
        val status = section.optString("accessStatus")
        // Uses the same access gate as the other premium sections: anything except "allowed" shows
        // a locked or checking message.
        if (status != "allowed") {
            return if (section.optBoolean("premiumLocked")) {
                editorial(
                    "داروها",
                    "با روند پریمیوم",
                    "برنامه دارو و یادآوری‌ها در پریمیوم در دسترس است",
                )
            } else {
                editorial(
                    "داروها",
                    "در حال بررسی دسترسی",
                    "وضعیت پریمیوم هنوز تأیید نشده است",
                )
            }
        }
        // DISCREET mode hides counts, names and times throughout the builder, not just in one
        // layout.
        val discreet = appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET
        val completed = section.optInt("completed")
        val total = section.optInt("total")
        val rate = optRate(section, "rate")
        val next = section.optJSONObject("nextAction")
        return if (size == WidgetSize.COMPACT) {
            metric(
                title = "داروها",
                value = if (discreet) "••" else "$completed/$total",
                meta = if (discreet) "خصوصی" else "نوبت امروز",
                progress = if (discreet || total == 0) null else rate,
            )
        } else {
            WidgetPresentation(
                eyebrow = "داروها",
                metric = if (discreet) "برنامهٔ امروز" else "$completed از $total",
                meta = if (discreet) "جزئیات خصوصی مخفی است" else {
                    // The meta names the scheduled time of nextAction. A missing nextAction is
                    // read as the plan being finished for the day.
                    next?.let {
                        "بعدی · ${it.optString("scheduledAt").formatTime()}"
                    } ?: "برنامهٔ امروز تکمیل شده"
                },
                rows = optObjectList(section, "items")
                    .take(rowLimit(size, appearance))
                    .map { item ->
                        if (discreet) {
                            "دوز زمان‌بندی‌شده"
                        } else {
                            // Any status other than taken or skipped, including a missing one,
                            // shows the open circle.
                            val mark = when (item.optString("status")) {
                                "taken" -> "✓"
                                "skipped" -> "—"
                                else -> "○"
                            }
                            "$mark ${item.optString("name").orFallback("دارو")} · ${
                                item.optString("scheduledAt").formatTime()
                            }"
                        }
                    },
                progress = if (discreet || total == 0) null else (rate * 100).toInt(),
            )
        }
    }

    /**
     * The access gate runs before the privacy check, so a locked or unconfirmed state shows even
     * in DISCREET mode.
     */
    private fun cycle(
        snapshot: RavandWidgetSnapshot,
        variantId: String,
        size: WidgetSize,
        appearance: RavandWidgetAppearance,
    ): WidgetPresentation {
        val section = snapshot.section("cycle")
        val status = section.optString("accessStatus")
        if (status != "allowed") {
            return if (section.optBoolean("premiumLocked")) {
                editorial(
                    "پریود",
                    "با روند پریمیوم",
                    "ثبت، تقویم و تاریخچه پریود در پریمیوم در دسترس است",
                )
            } else {
                editorial(
                    "پریود",
                    "در حال بررسی دسترسی",
                    "وضعیت پریمیوم هنوز تأیید نشده است",
                )
            }
        }
        // Both DISCREET mode and COMPACT size return a generic card before hasCycle is read, so
        // these widgets never show the no-cycle message or any day numbers.
        if (appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET || size == WidgetSize.COMPACT) {
            return editorial("پریود", "وضعیت امروز", "جزئیات برای حفظ حریم خصوصی مخفی است")
        }
        val hasCycle = section.optBoolean("hasCycle")
        // hasCycle missing reads as false and leads to unavailable.
        if (!hasCycle) return unavailable(
            "پریود",
            "چرخه فعالی ثبت نشده",
        )
        val cycleDay = optNullableInt(section, "cycleDay")
        val periodDay = optNullableInt(section, "periodDay")
        return WidgetPresentation(
            eyebrow = "پریود",
            metric = when {
                // The period day wins over the cycle day when both are present. With neither
                // present, a generic label is shown.
                periodDay != null -> "روز $periodDay پریود"
                cycleDay != null -> "روز $cycleDay چرخه"
                else -> "ثبت روزانه"
            },
            meta = if (section.optBoolean("hasDayLog")) "براساس ثبت امروز" else "امروز",
            rows = listOf(
                "خونریزی · ${
                    section.optString("bleeding").orFallback("ثبت نشده")
                }",
                "درد · ${
                    section.optString("pain").orFallback("ثبت نشده")
                }",
                "علائم ثبت‌شده · ${section.optInt("symptomCount")}",
            ),
            progress = null,
        )
    }

    /**
     * The energy and mood views return before the sleep access gate, so they show even when sleep
     * data is locked.
     */
    private fun wellbeing(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("wellbeing")
        if (size == WidgetSize.COMPACT || variantId == "wellbeing_energy") {
            // COMPACT size always gets the energy view, whatever the variant id.
            return editorial("انرژی امروز", optNullableInt(section, "energy").scoreText(), "ثبت صبح")
        }
        if (variantId == "wellbeing_mood") {
            return editorial("حال امروز", optNullableInt(section, "mood").scoreText(), if (section.optBoolean("reviewSubmitted")) "مرور شب ثبت شده" else "ثبت روزانه")
        }
        val sleepStatus = section.optString("sleepAccessStatus")
        if (sleepStatus != "allowed") {
            return if (section.optBoolean("sleepPremiumLocked")) {
                editorial(
                    "خواب",
                    "با روند پریمیوم",
                    "ثبت و روند خواب در پریمیوم در دسترس است",
                )
            } else {
                editorial(
                    "خواب",
                    "در حال بررسی دسترسی",
                    "بعد از تأیید اشتراک، اطلاعات خواب نمایش داده می‌شود",
                )
            }
        }
        // Sleep minutes go through formatSleep only when present. Otherwise orFallback supplies
        // the not-yet-logged text.
        val sleep = optNullableInt(section, "sleepMinutes")?.formatSleep().orFallback("هنوز ثبت نشده")
        val quality = optNullableInt(section, "sleepQuality")
        // Quality is shown out of 10 as given, with no range check.
        return editorial("خواب", sleep, quality?.let { "کیفیت $it/10" } ?: "برای ثبت، روند را باز کنید")
    }

    private fun education(
        snapshot: RavandWidgetSnapshot,
        variantId: String,
        size: WidgetSize,
        appearance: RavandWidgetAppearance,
    ): WidgetPresentation {
        val section = snapshot.section("education")
        val status = section.optString("accessStatus")
        if (status != "allowed") {
            return if (section.optBoolean("premiumLocked")) {
                editorial(
                    "تحصیل",
                    "با روند پریمیوم",
                    "برنامه‌ریزی و پیگیری تحصیل در پریمیوم در دسترس است",
                )
            } else {
                editorial(
                    "تحصیل",
                    "در حال بررسی دسترسی",
                    "وضعیت پریمیوم هنوز تأیید نشده است",
                )
            }
        }
        // COMPACT returns study minutes before any variant check, so every variant looks the same
        // at that size.
        if (size == WidgetSize.COMPACT) {
            return metric(
                title = "مطالعه امروز",
                value = section.optInt("studyMinutes").toString(),
                meta = "دقیقه",
                progress = null,
            )
        }
        // A LARGE size forces the agenda list even when a different variant id was chosen.
        return if (variantId == "education_agenda" || size == WidgetSize.LARGE) {
            timeline("برنامه تحصیل", optObjectList(section, "agenda").take(rowLimit(size, appearance)).map { "${it.optString("at").formatTime()}  ${it.optString("title").orFallback("برنامه")}".trim() }, "برنامه نزدیکی ثبت نشده")
        } else {
            val next = section.optJSONObject("next")
            // The meta shows the next item's time and falls back to today's study minutes when
            // next or its time is missing.
            editorial("بعدی", next?.optString("title").orFallback("برنامه نزدیکی نیست"), next?.optString("at")?.formatTime().orFallback("${section.optInt("studyMinutes")} دقیقه مطالعه امروز"))
        }
    }

    private fun books(
        snapshot: RavandWidgetSnapshot,
        variantId: String,
        size: WidgetSize,
        appearance: RavandWidgetAppearance,
    ): WidgetPresentation {
        val section = snapshot.section("books")
        val status = section.optString("accessStatus")
        if (status != "allowed") {
            return if (section.optBoolean("premiumLocked")) {
                editorial(
                    "کتاب‌ها",
                    "با روند پریمیوم",
                    "کتابخانه، پیشرفت و آمار مطالعه در پریمیوم در دسترس است",
                )
            } else {
                editorial(
                    "کتاب‌ها",
                    "در حال بررسی دسترسی",
                    "وضعیت پریمیوم هنوز تأیید نشده است",
                )
            }
        }
        // A missing current book returns unavailable after the access gate, so locked users see
        // the premium text instead.
        val current = section.optJSONObject("current") ?: return unavailable(
            "کتاب‌ها",
            "کتاب فعالی ثبت نشده",
        )
        // Progress is read with the shared optRate helper from the book object, not from the
        // section.
        val rate = optRate(current, "progress")
        return if (size == WidgetSize.COMPACT || variantId == "books_progress") {
            metric("مطالعه", "${(rate * 100).toInt()}٪", current.optString("title").orFallback("کتاب فعلی"), rate)
        } else {
            // The author line falls back to the current page number, which reads 0 when the page
            // is missing.
            editorial("کتاب فعلی", current.optString("title").orFallback("کتاب"), current.optString("authors").orFallback("صفحه ${current.optInt("currentPage")}"))
        }
    }

    private fun travel(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("travel")
        val status = section.optString("accessStatus")
        if (status != "allowed") {
            return if (section.optBoolean("premiumLocked")) {
                editorial(
                    "سفر",
                    "با روند پریمیوم",
                    "برنامه سفر، رزروها و چک‌لیست در پریمیوم در دسترس است",
                )
            } else {
                editorial("سفر", "در حال بررسی دسترسی", "وضعیت پریمیوم هنوز تأیید نشده است")
            }
        }
        // A missing trip object means there is no active or upcoming trip, and the builder returns
        // early.
        val trip = section.optJSONObject("trip") ?: return unavailable(
            "آلارم سفر",
            "سفر فعالی یا نزدیکی نیست",
        )
        // The destination falls back to the trip title and then to a literal, in that order.
        val destination = trip.optString("destination").orFallback(trip.optString("title").orFallback("سفر"))
        return if (size == WidgetSize.COMPACT) {
            metric(
                title = "آلارم سفر",
                value = if (trip.optBoolean("active")) {
                    "در سفر"
                } else {
                    "${trip.optInt("daysUntil")} روز"
                },
                meta = destination,
                progress = optNullableDouble(section, "readiness")?.toFloat(),
            )
        } else {
            // The full layout uses positional arguments in the order eyebrow, title, metric, meta,
            // rows, progress. The title is null and the destination is the metric.
            val reservation = section.optJSONObject("nextReservation")
            val checklist = optObjectList(section, "checklistItems")
            WidgetPresentation(
                "آلارم سفر",
                null,
                destination,
                if (trip.optBoolean("active")) {
                    "سفر در جریان است"
                } else if (trip.optInt("daysUntil") == 0) {
                    "امروز زمان حرکت است"
                } else {
                    "${trip.optInt("daysUntil")} روز تا سفر"
                },
                listOfNotNull(
                    reservation?.let {
                        // Title and start time are joined with a middle dot after blank parts are
                        // dropped, so a reservation without a time shows only its title.
                        listOf(
                            it.optString("title"),
                            it.optString("startAt").formatTime(),
                        )
                            .filter(String::isNotBlank)
                            .joinToString(" · ")
                    },
                    checklist.firstOrNull()
                        ?.let {
                            "${if (it.optBoolean("isPacked")) "✓" else "○"} ${
                                it.optString("title").orFallback("وسیله")
                            }"
                        },
                    checklist.drop(1).firstOrNull()
                        ?.let {
                            "${if (it.optBoolean("isPacked")) "✓" else "○"} ${
                                it.optString("title").orFallback("وسیله")
                            }"
                        },
                ),
                optNullableDouble(section, "readiness")?.let { (it * 100).toInt() },
            )
        }
    }

    /**
     * Amounts are ints passed to compactMoney. The access gate runs first, then the privacy gate,
     * then the reads.
     */
    private fun budget(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("budget")
        val status = section.optString("accessStatus")
        if (status != "allowed") {
            return if (section.optBoolean("premiumLocked")) {
                editorial(
                    "بودجه",
                    "با روند پریمیوم",
                    "بودجه، تعهدات و گزارش‌های مالی در پریمیوم در دسترس است",
                )
            } else {
                editorial("بودجه", "در حال بررسی دسترسی", "وضعیت پریمیوم هنوز تأیید نشده است")
            }
        }
        // DISCREET mode returns before any amount is read, so no figure reaches the widget.
        if (appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET) {
            return editorial(
                "بودجه",
                "وضعیت مالی",
                "مبلغ‌ها برای حریم خصوصی مخفی‌اند",
            )
        }
        val spent = section.optInt("expense")
        val budget = optNullableInt(section, "budget")
        val remaining = optNullableInt(section, "remaining")
        val rate = optNullableDouble(section, "rate")?.toFloat()
        return if (size == WidgetSize.COMPACT) {
            // The value prefers remaining and falls back to spent. The meta names the budget only
            // when one is set.
            metric("بودجه ماه", remaining?.compactMoney().orFallback(spent.compactMoney()), budget?.let { "از ${it.compactMoney()}" } ?: "هزینه ماه", rate)
        } else {
            // Categories are capped at three rows directly, not through rowLimit, so density has
            // no effect here.
            WidgetPresentation("بودجه", null, remaining?.let { "${it.compactMoney()} مانده" } ?: "${spent.compactMoney()} خرج", budget?.let { "از بودجه ${it.compactMoney()}" } ?: "این ماه", optObjectList(section, "categories").take(3).map { "${it.optString("name").orFallback("سایر")} · ${it.optInt("spent").compactMoney()}" }, rate?.let { (it * 100).toInt() })
        }
    }

    /**
     * The active-count layout reads activeCount with optInt, so it shows 0 when the key is
     * missing.
     */
    private fun alarms(snapshot: RavandWidgetSnapshot, variantId: String, size: WidgetSize, appearance: RavandWidgetAppearance): WidgetPresentation {
        val section = snapshot.section("alarms")
        val next = section.optJSONObject("next")
        return if (size == WidgetSize.COMPACT || variantId == "alarms_active") {
            metric("آلارم‌ها", section.optInt("activeCount").toString(), "فعال", null)
        } else {
            // When there is no next alarm, the time title becomes a dash.
            editorial("آلارم بعدی", next?.optString("at")?.formatTime().orFallback("—"), when {
                // The branches run in order: no alarm first, then privacy, then the label.
                next == null -> "آلارم فعالی نیست"
                // An alarm is masked when the global mode is DISCREET or when its own privacyMode
                // is "private" in any letter case.
                appearance.privacyMode == RavandWidgetPrivacyMode.DISCREET || next.optString("privacyMode").equals("private", ignoreCase = true) -> "آلارم روند"
                else -> next.optString("label").orFallback("آلارم")
            })
        }
    }

    /**
     * Argument order for all helpers below is eyebrow, title, metric, meta, rows, progress.
     */
    private fun unavailable(title: String, message: String) = WidgetPresentation(title, message, null, "از تنظیمات روند قابل مدیریت است", emptyList(), null)
    /**
     * Syncing differs from unavailable only in its fixed meta line. Both carry a title message, no
     * metric, no rows and no bar.
     */
    private fun syncing(title: String, message: String) = WidgetPresentation(title, message, null, "در حال دریافت داده‌های تازه…", emptyList(), null)
    /**
     * The editorial layout is text only: no metric, no rows and no progress.
     */
    private fun editorial(eyebrow: String, title: String, meta: String) = WidgetPresentation(eyebrow, title, null, meta, emptyList(), null)
    /**
     * A null progress means no bar. Otherwise the rate is clamped to 0..1 before scaling, so 1.3
     * becomes 100 and -0.2 becomes 0.
     */
    private fun metric(title: String, value: String, meta: String, progress: Float?) = WidgetPresentation(title, null, value, meta, emptyList(), progress?.let { (it.coerceIn(0f, 1f) * 100).toInt() })
    /**
     * Pulse takes a non-null rate and so always draws a bar, clamped like metric. The value text
     * is formatted by the caller.
     */
    private fun pulse(eyebrow: String, title: String, meta: String, value: String, rate: Float) = WidgetPresentation(eyebrow, title, value, meta, emptyList(), (rate.coerceIn(0f, 1f) * 100).toInt())
    /**
     * The empty message becomes the title only when there are no rows, so a filled list has no
     * title line.
     */
    private fun timeline(eyebrow: String, rows: List<String>, empty: String) = WidgetPresentation(eyebrow, empty.takeIf { rows.isEmpty() }, null, null, rows, null)
    /**
     * COMPACT yields zero rows. Builders in this object check for COMPACT size before reaching a
     * list, but a zero limit here would still take nothing.
     */
    private fun rowLimit(size: WidgetSize, appearance: RavandWidgetAppearance) = when (size) {
        WidgetSize.COMPACT -> 0
        // Compact density fits more rows: MEDIUM gives 2 instead of 1, and LARGE gives 3 instead
        // of 2.
        WidgetSize.MEDIUM -> if (appearance.density == RavandWidgetDensity.COMPACT) 2 else 1
        WidgetSize.LARGE -> if (appearance.density == RavandWidgetDensity.COMPACT) 3 else 2
    }
}
