/*
 * Handles the "shareImage" call from Flutter on a method channel and opens the Android share sheet
 * for a PNG. The handler is registered at construction and detached by dispose. shareImage
 * validates the path, turns the file into a content URI through a FileProvider, and wraps a send
 * intent in a chooser. Each outcome is reported exactly once through the result.
 */
package com.evlavio.ravand.fitness

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class WalkingImageShareBridge(
    private val context: Context,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        CHANNEL,
    )

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareImage" -> shareImage(call, result)
            else -> result.notImplemented()
        }
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    private fun shareImage(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")?.trim().orEmpty()
        val subject = call.argument<String>("subject")?.trim().orEmpty()
        if (path.isEmpty()) {
            result.error("invalid_path", "Image path is missing.", null)
            return
        }
        try {
            val imageFile = File(path).canonicalFile
            val shareDirectory = File(context.cacheDir, "ravand_share").canonicalFile
            // Only existing files inside the share cache directory may be shared.
            if (!imageFile.exists() || !imageFile.isFile || !imageFile.path.startsWith(shareDirectory.path + File.separator)) {
                result.error("invalid_path", "Image is outside Ravand share cache.", null)
                return
            }

            val imageUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.ravand_file_provider",
                imageFile,
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                if (subject.isNotEmpty()) {
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                }
                // The ClipData copy of the URI, together with the read-grant flag, lets the
                // receiving app open the file.
                clipData = ClipData.newUri(
                    context.contentResolver,
                    "Ravand walking image",
                    imageUri,
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK is required when starting an activity from a non-activity context. The read
            // grant is repeated on the chooser so that it reaches the chosen target.
            val chooser = Intent.createChooser(shareIntent, null).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(chooser)
            // Success means the chooser was launched, not that the user shared anything.
            result.success(true)
        } catch (throwable: Throwable) {
            // Any failure becomes a share_failed error, including getUriForFile rejecting a
            // directory the provider does not cover.
            result.error("share_failed", throwable.message ?: "Unable to share image.", null)
        }
    }

    private companion object {
        const val CHANNEL = "com.evlavio.ravand/fitness_share"
    }
}
