/*
 * Checks which platform channels MainActivity registers over its lifecycle, using DartSide to
 * launch it under Robolectric and call each channel the way Dart would. One test probes five
 * channels before and after destroy. The other sends the widget call to a plain Flutter activity
 * from another package and gets NOT_IMPLEMENTED, which shows the handlers come from MainActivity
 * rather than from the engine.
 */
package com.evlavio.ravand

import io.flutter.plugin.common.BinaryMessenger.Reply.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** A call that each bridge answers without any device state. */
    private val probes = listOf(
        Triple("com.evlavio.ravand/alarms", "canScheduleExact", null),
        Triple("com.evlavio.ravand/step_counter", "isTracking", null),
        Triple("com.evlavio.ravand/walking_tracking", "getState", null),
        Triple("com.evlavio.ravand/fitness_share", "shareImage", mapOf("path" to "")),
        Triple("com.evlavio.ravand/widgets", "canPinWidgets", null),
    )

    @Test
    fun startCreatesFiveBridgesAndDestroyDisposesThem() {
        val dart = DartSide.launch()
        for ((channel, method, arguments) in probes) {
            val reply = dart.call(channel, method, arguments)
            // ERROR counts as well as SUCCESS, because an error reply still proves a handler
            // received the call; only NOT_IMPLEMENTED means no handler is registered.
            assertEquals("$channel answers", true, reply.kind == Kind.SUCCESS || reply.kind == Kind.ERROR)
        }

        // The activity steps through pause and stop before destroy, as a real lifecycle would;
        // after that, every probe must come back NOT_IMPLEMENTED, so each bridge is expected to
        // unregister its handler.
        dart.controller.pause().stop().destroy()
        for ((channel, method, arguments) in probes) {
            assertEquals("$channel released", Kind.NOT_IMPLEMENTED, dart.call(channel, method, arguments).kind)
        }
    }

    @Test
    fun plainFlutterActivityStartsWithoutBridges() {
        val activity = Robolectric.buildActivity(com.renrino.v1.MainActivity::class.java).setup().get()
        assertNotNull(activity.flutterEngine)
        val reply = activity.flutterEngine.dartExecutor.binaryMessenger
            .callFromDart("com.evlavio.ravand/widgets", "canPinWidgets", null)
        assertEquals(Kind.NOT_IMPLEMENTED, reply.kind)
    }
}
