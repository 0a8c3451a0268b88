package com.evlavio.ravand.example

import android.os.Looper
import com.evlavio.ravand.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the real MainActivity under Robolectric and plays the Dart side from a JSON script (the file
 * named by -Dscript): an ordered list of channel calls {"channel", "method", "arguments"} and listens
 * {"listen": event channel}. Every reply, error, not-implemented, event and native-to-Dart call is
 * printed as it comes. Run through the pom's example profile, not by the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class DartScriptExample {
    @Test
    fun run() {
        val script = JSONArray(File(System.getProperty("script") ?: "examples/sample.json").readText())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.setDartListener { println("native -> dart: ${it.channel} ${it.method} ${it.arguments}") }

        for (index in 0 until script.length()) {
            val step = script.getJSONObject(index)
            if (step.has("listen")) {
                val channel = step.getString("listen")
                val listening = messenger.listenFromDart(channel, null, printingSink(channel))
                println("listen $channel: ${if (listening) "listening" else "no handler"}")
            } else {
                val channel = step.getString("channel")
                val method = step.getString("method")
                val reply = messenger.callFromDart(channel, method, plain(step.opt("arguments")))
                val deadline = System.currentTimeMillis() + 10_000
                while (reply.kind == BinaryMessenger.Reply.Kind.PENDING && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(5)
                }
                println("$channel $method -> $reply")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun printingSink(channel: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) = println("event $channel: $event")
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
            println("event $channel: error $errorCode: $errorMessage")
        override fun endOfStream() = println("event $channel: end")
    }

    /** JSON values as the Flutter codec hands them to native code: maps, lists and plain values. */
    private fun plain(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }
}
