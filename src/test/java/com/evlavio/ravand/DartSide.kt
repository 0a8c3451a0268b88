package com.evlavio.ravand

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Launches the real MainActivity under Robolectric and plays the Dart side over its channels through
 * the Flutter stand-in's messenger.
 */
class DartSide private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val messenger: BinaryMessenger get() = activity.flutterEngine.dartExecutor.binaryMessenger

    /** Calls a method and waits (running the main looper) until the native side answers. */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.callFromDart(channel, method, arguments)
        val deadline = System.currentTimeMillis() + 10_000
        do {
            idle()
            if (reply.kind != BinaryMessenger.Reply.Kind.PENDING) break
            Thread.sleep(5)
        } while (System.currentTimeMillis() < deadline)
        return reply
    }

    /** The value of a call that must succeed. */
    fun success(channel: String, method: String, arguments: Any? = null): Any? {
        val reply = call(channel, method, arguments)
        assertEquals("$method: $reply", BinaryMessenger.Reply.Kind.SUCCESS, reply.kind)
        return reply.value
    }

    /** Listens to an event channel; the list fills with its events (errors as "error:code"). */
    fun listen(channel: String, arguments: Any? = null): MutableList<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        messenger.listenFromDart(channel, arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                events += "error:$errorCode"
            }
            override fun endOfStream() { events += "end" }
        })
        idle()
        return events
    }

    /** The methods native code invoked on a channel so far. */
    fun callsToDart(channel: String): List<BinaryMessenger.DartCall> =
        messenger.callsToDart().filter { it.channel == channel }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        fun launch(intent: Intent? = null): DartSide {
            val controller = if (intent == null) {
                Robolectric.buildActivity(MainActivity::class.java)
            } else {
                Robolectric.buildActivity(MainActivity::class.java, intent)
            }
            return DartSide(controller.setup())
        }
    }
}
