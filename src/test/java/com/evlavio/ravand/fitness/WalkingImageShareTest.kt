/*
 * Sends shareImage on the fitness_share channel from a simulated Dart side and inspects the
 * activity the call starts. A valid PNG in the ravand_share cache folder yields a chooser wrapping
 * an ACTION_SEND with a content URI, which the test resolves back to the file's name and size.
 * Null, blank, missing, outside, escaping and directory paths must each answer invalid_path and
 * start nothing.
 */
package com.evlavio.ravand.fitness

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.evlavio.ravand.DartSide
import io.flutter.plugin.common.BinaryMessenger.Reply.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** W4: shareImage on com.evlavio.ravand/fitness_share. */
@RunWith(RobolectricTestRunner::class)
class WalkingImageShareTest {
    private val dart = DartSide.launch()
    /**
     * The share folder sits under the activity's cache; mkdirs lets tests write into it.
     */
    private val shareDir = File(dart.activity.cacheDir, "ravand_share").apply { mkdirs() }

    @Test
    fun shareImageOpensAChooserForAPngInTheShareCache() {
        // Three bytes, hence the size of 3 at the end.
        val image = File(shareDir, "walk.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        // The padded subject is expected back trimmed to "My walk".
        val value = dart.success(CHANNEL, "shareImage", mapOf("path" to image.path, "subject" to " My walk "))

        assertEquals(true, value)
        val chooser = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Read permission is granted on the chooser as well as on the inner send intent.
        assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertEquals("My walk", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.evlavio.ravand.ravand_file_provider", uri.authority)
        // The clip data carries the same URI as EXTRA_STREAM.
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        // The provider maps the URI back to the file.
        dart.activity.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals("walk.png", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(3L, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun shareImageRejectsMissingOutsideAndEscapingPaths() {
        // outside.png exists, so its rejection depends on its location, not on whether it exists.
        File(dart.activity.cacheDir, "outside.png").writeBytes(byteArrayOf(1))
        // Cases: null, blank, missing inside the folder, existing outside it, escaping through
        // "..", and the folder itself.
        val paths = listOf(
            null,
            "   ",
            File(shareDir, "missing.png").path,
            File(dart.activity.cacheDir, "outside.png").path,
            File(shareDir, "../outside.png").path,
            shareDir.path,
        )
        for (path in paths) {
            val reply = dart.call(CHANNEL, "shareImage", mapOf("path" to path))
            // The path text labels which case failed.
            assertEquals("$path", Kind.ERROR, reply.kind)
            assertEquals("$path", "invalid_path", reply.errorCode)
        }
        // No case starts an activity.
        assertNull(shadowOf(dart.activity).nextStartedActivity)
    }

    private companion object {
        const val CHANNEL = "com.evlavio.ravand/fitness_share"
    }
}
