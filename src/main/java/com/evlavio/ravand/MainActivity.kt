/*
 * Hosts the Flutter engine and, when the engine is configured, creates five platform bridges that
 * each receive this activity and the engine. The bridges are kept in nullable fields so the
 * lifecycle callbacks can reach them. New intents go to the widget bridge, and activity results
 * are offered to the alarm bridge first. onDestroy disposes and clears every bridge before the
 * superclass teardown.
 */
package com.evlavio.ravand

import android.content.Intent
import com.evlavio.ravand.alarm.RavandAlarmBridge
import com.evlavio.ravand.fitness.StepCounterBridge
import com.evlavio.ravand.fitness.WalkingImageShareBridge
import com.evlavio.ravand.fitness.WalkingTrackingBridge
import com.evlavio.ravand.widgets.RavandWidgetBridge
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterFragmentActivity() {
    private var stepCounterBridge: StepCounterBridge? = null
    private var walkingTrackingBridge: WalkingTrackingBridge? = null
    private var walkingImageShareBridge: WalkingImageShareBridge? = null
    private var alarmBridge: RavandAlarmBridge? = null
    private var widgetBridge: RavandWidgetBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        stepCounterBridge = StepCounterBridge(this, flutterEngine)
        walkingTrackingBridge = WalkingTrackingBridge(this, flutterEngine)
        walkingImageShareBridge = WalkingImageShareBridge(this, flutterEngine)
        alarmBridge = RavandAlarmBridge(this, flutterEngine)
        widgetBridge = RavandWidgetBridge(this, flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest intent rather
        // than the one that launched the activity.
        setIntent(intent)
        widgetBridge?.captureIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The comparison with true also covers a null bridge, so default handling runs unless the
        // alarm bridge explicitly claims the result.
        if (alarmBridge?.onActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // Each field is nulled after disposal, so any later callback that reaches a bridge through
        // the safe calls above does nothing.
        stepCounterBridge?.dispose()
        stepCounterBridge = null
        walkingTrackingBridge?.dispose()
        walkingTrackingBridge = null
        alarmBridge?.dispose()
        alarmBridge = null
        walkingImageShareBridge?.dispose()
        walkingImageShareBridge = null
        widgetBridge?.dispose()
        widgetBridge = null
        super.onDestroy()
    }
}
