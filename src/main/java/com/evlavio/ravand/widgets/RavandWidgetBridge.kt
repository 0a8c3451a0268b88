/*
 * Connects a Flutter method channel to Android's widget system in both directions. Dart calls save
 * or clear the stored snapshot and trigger a widget refresh, ask whether pinning is supported, and
 * request a pinned widget whose chosen appearance travels in a broadcast callback. In the other
 * direction, captureIntent takes widget action and destination extras off launch intents, stores
 * them, and notifies Dart, which later drains them with the consume calls. The action queue and
 * the destination slot are plain fields written by the intent path and read by the channel
 * handler.
 */
package com.evlavio.ravand.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.evlavio.ravand.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges the Flutter widget channel to Android's widget manager and queues
 * widget action payloads delivered through launch intents.
 */
class RavandWidgetBridge(
    private val activity: MainActivity,
    flutterEngine: FlutterEngine,
) {
    private val store = RavandWidgetStore(activity)
    private val channel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        CHANNEL_NAME,
    )
    /**
     * Each intent with an action extra appends one payload, and consumePendingAction removes the
     * oldest, so several actions that arrive before Dart reads them are all kept in order.
     */
    private val pendingActions = ArrayDeque<Map<String, Any?>>()
    /**
     * Holds only one value, so a newer destination overwrites one that Dart has not read yet.
     */
    private var pendingDestination: String? = null

    init {
        // The intent that started the activity is captured at construction, so an action that
        // opened the app is queued too.
        captureIntent(activity.intent)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "publishSnapshot" -> {
                    val snapshot = call.argument<String>("snapshot")
                    // A null, empty or whitespace-only snapshot is rejected with an error, and the
                    // stored snapshot is left unchanged.
                    if (snapshot.isNullOrBlank()) {
                        result.error(
                            "invalid_snapshot",
                            "Widget snapshot is empty.",
                            null,
                        )
                    } else {
                        // saveSnapshot returns the snapshot it replaced, so only families whose data
                        // changed are redrawn.
                        val previousSnapshot = store.saveSnapshot(snapshot)
                        RavandWidgetUpdater.updateAllAnimated(
                            activity.applicationContext,
                            previousSnapshot,
                        )
                        result.success(null)
                    }
                }
                "clearSnapshot" -> {
                    // After clearing, every widget is refreshed through updateAll, which takes no
                    // previous snapshot.
                    store.clearSnapshot()
                    RavandWidgetUpdater.updateAll(activity.applicationContext)
                    result.success(null)
                }
                "consumePendingAction" -> {
                    // Returns null once the queue is empty, so Dart can keep calling until it gets
                    // null to drain every queued action.
                    result.success(
                        if (pendingActions.isEmpty()) {
                            null
                        } else {
                            pendingActions.removeFirst()
                        },
                    )
                }
                "consumePendingDestination" -> {
                    // Read and clear: each destination is handed out once, and a second call
                    // returns null until another intent sets one.
                    val destination = pendingDestination
                    pendingDestination = null
                    result.success(destination)
                }
                "canPinWidgets" -> result.success(canPinWidgets())
                "pinWidget" -> {
                    // An absent or unknown familyId resolves to TASKS through fromId.
                    val family = RavandWidgetFamily.fromId(
                        call.argument<String>("familyId"),
                    )
                    // A null or blank variantId falls back to the family default; for example, a
                    // WATER pin without one uses water_daily.
                    val variant = call.argument<String>("variantId")
                        ?.takeIf(String::isNotBlank)
                        ?: family.defaultVariant
                    // enumValue gets the same fallback as the elvis, so a null name and an
                    // unrecognised name both end up AUTOMATIC.
                    val themeMode = call.argument<String>("themeMode")
                        ?.enumValue(RavandWidgetThemeMode.AUTOMATIC)
                        ?: RavandWidgetThemeMode.AUTOMATIC
                    val density = call.argument<String>("density")
                        ?.enumValue(RavandWidgetDensity.COMFORTABLE)
                        ?: RavandWidgetDensity.COMFORTABLE
                    // The privacy default depends on the family, so a BUDGET pin without
                    // privacyMode is DISCREET and a WATER pin is STANDARD.
                    val privacy = call.argument<String>("privacyMode")
                        ?.enumValue(family.defaultPrivacy)
                        ?: family.defaultPrivacy
                    // Dart receives false when pinning is unsupported or the request throws, and
                    // otherwise the manager's own result.
                    result.success(
                        requestPin(
                            family = family,
                            variantId = variant,
                            appearance = RavandWidgetAppearance(
                                themeMode = themeMode,
                                density = density,
                                privacyMode = privacy,
                            ),
                        ),
                    )
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Each recognised extra is removed once it is captured, so capturing the same Intent object
     * again adds nothing.
     */
    fun captureIntent(intent: Intent?) {
        val actionType = intent?.getStringExtra(EXTRA_WIDGET_ACTION)
        if (intent != null && !actionType.isNullOrBlank()) {
            // widgetId is -1 when the intent carries no id, and any other missing extra becomes a
            // null map value.
            pendingActions.addLast(mapOf(
                "type" to actionType,
                "itemId" to intent.getStringExtra(EXTRA_WIDGET_ITEM),
                "userId" to intent.getStringExtra(EXTRA_WIDGET_USER),
                "widgetId" to intent.getIntExtra(EXTRA_WIDGET_ID, -1),
                "family" to intent.getStringExtra(EXTRA_WIDGET_DESTINATION),
            ))
            intent.removeExtra(EXTRA_WIDGET_ACTION)
            // Dart gets only a signal here; the payload itself is read through
            // consumePendingAction.
            channel.invokeMethod("widgetActionChanged", true)
        }
        // The action block reads the destination extra but does not remove it, so an intent that
        // carries an action can also set the pending destination here.
        val destination = intent?.getStringExtra(EXTRA_WIDGET_DESTINATION)
            ?.takeIf(String::isNotBlank)
        if (intent != null && destination != null) {
            pendingDestination = destination
            intent.removeExtra(EXTRA_WIDGET_DESTINATION)
            // This notice carries the destination itself, but the value is still stored for
            // consumePendingDestination.
            channel.invokeMethod("widgetDestinationChanged", destination)
        }
    }

    private fun canPinWidgets(): Boolean {
        // Pin requests need API 26 (Android O), so older devices always report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return AppWidgetManager.getInstance(activity).isRequestPinAppWidgetSupported
    }

    private fun requestPin(
        family: RavandWidgetFamily,
        variantId: String,
        appearance: RavandWidgetAppearance,
    ): Boolean {
        // Checked again here, so a launcher without pin support gets false before the manager is
        // called.
        if (!canPinWidgets()) return false
        val manager = AppWidgetManager.getInstance(activity)
        val provider = ComponentName(
            activity,
            receiverClass(family),
        )
        // A unique data URI, also used for the request code, keeps separate
        // pin requests from replacing each other's callback.
        val callbackIntent = Intent(activity, RavandWidgetPinReceiver::class.java).apply {
            // The family goes by id and the appearance by enum names, all as string extras for
            // RavandWidgetPinReceiver.
            action = ACTION_WIDGET_PINNED
            putExtra(EXTRA_WIDGET_FAMILY, family.id)
            putExtra(EXTRA_WIDGET_VARIANT, variantId)
            putExtra(EXTRA_WIDGET_THEME, appearance.themeMode.name)
            putExtra(EXTRA_WIDGET_DENSITY, appearance.density.name)
            putExtra(EXTRA_WIDGET_PRIVACY, appearance.privacyMode.name)
            // System.nanoTime() makes each URI distinct, even for two pins of the same family and
            // variant.
            data = Uri.parse(
                "ravand://widget-pin/${family.id}/$variantId/${System.nanoTime()}",
            )
        }
        // The launcher adds the new widget's id to the callback, so the callback must be mutable.
        val mutableFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_MUTABLE
        val callback = PendingIntent.getBroadcast(
            activity,
            callbackIntent.data.hashCode(),
            callbackIntent,
            mutableFlags,
        )
        // An IllegalStateException from requestPinAppWidget becomes false instead of escaping the
        // method call handler.
        return try {
            manager.requestPinAppWidget(provider, null, callback)
        } catch (exception: IllegalStateException) {
            false
        }
    }

    fun dispose() {
        // Detaches the handler, so later Dart calls on this channel no longer reach this bridge.
        channel.setMethodCallHandler(null)
    }

    /**
     * Matches names without regard to case: "compact" yields COMPACT, while "tiny" yields the
     * given fallback.
     */
    private inline fun <reified T : Enum<T>> String.enumValue(fallback: T): T =
        enumValues<T>().firstOrNull {
            it.name.equals(this, ignoreCase = true)
        } ?: fallback

    /**
     * captureIntent reads these keys and requestPin writes them, so any other code that builds
     * these intents must use the same constants.
     */
    companion object {
        const val CHANNEL_NAME = "com.evlavio.ravand/widgets"
        const val EXTRA_WIDGET_ACTION = "ravand_widget_action"
        const val EXTRA_WIDGET_ITEM = "ravand_widget_item"
        const val EXTRA_WIDGET_USER = "ravand_widget_user"
        const val EXTRA_WIDGET_ID = "ravand_widget_id"
        const val EXTRA_WIDGET_DESTINATION = "ravand_widget_destination"
        const val EXTRA_WIDGET_VARIANT = "ravand_widget_variant"
        const val EXTRA_WIDGET_THEME = "ravand_widget_theme"
        const val EXTRA_WIDGET_DENSITY = "ravand_widget_density"
        const val EXTRA_WIDGET_PRIVACY = "ravand_widget_privacy"
        const val EXTRA_WIDGET_FAMILY = "ravand_widget_family"
        const val ACTION_WIDGET_PINNED = "com.evlavio.ravand.widgets.PINNED"
    }
}
