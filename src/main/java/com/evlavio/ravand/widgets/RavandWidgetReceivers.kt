/*
 * Ties every widget family to the AppWidgetProvider subclass that serves it.
 */
package com.evlavio.ravand.widgets

import android.appwidget.AppWidgetProvider

/** Maps each widget family to its AppWidgetProvider. */
fun receiverClass(family: RavandWidgetFamily): Class<out AppWidgetProvider> = when (family) {
    // The when is an expression over the enum with no else branch, so adding a family without a
    // receiver line here stops compilation rather than failing at run time.
    RavandWidgetFamily.TODAY -> TodayWidgetReceiver::class.java
    RavandWidgetFamily.TASKS -> TasksWidgetReceiver::class.java
    RavandWidgetFamily.HABITS -> HabitsWidgetReceiver::class.java
    RavandWidgetFamily.CALENDAR -> CalendarWidgetReceiver::class.java
    RavandWidgetFamily.FOCUS -> FocusWidgetReceiver::class.java
    RavandWidgetFamily.GOALS -> GoalsWidgetReceiver::class.java
    RavandWidgetFamily.NOTES -> NotesWidgetReceiver::class.java
    RavandWidgetFamily.WATER -> WaterWidgetReceiver::class.java
    RavandWidgetFamily.FITNESS -> FitnessWidgetReceiver::class.java
    RavandWidgetFamily.WEIGHT -> WeightWidgetReceiver::class.java
    RavandWidgetFamily.NUTRITION -> NutritionWidgetReceiver::class.java
    RavandWidgetFamily.MEDICATIONS -> MedicationsWidgetReceiver::class.java
    RavandWidgetFamily.CYCLE -> CycleWidgetReceiver::class.java
    RavandWidgetFamily.WELLBEING -> WellbeingWidgetReceiver::class.java
    RavandWidgetFamily.EDUCATION -> EducationWidgetReceiver::class.java
    RavandWidgetFamily.BOOKS -> BooksWidgetReceiver::class.java
    RavandWidgetFamily.TRAVEL -> TravelWidgetReceiver::class.java
    RavandWidgetFamily.BUDGET -> BudgetWidgetReceiver::class.java
    RavandWidgetFamily.ALARMS -> AlarmsWidgetReceiver::class.java
}
