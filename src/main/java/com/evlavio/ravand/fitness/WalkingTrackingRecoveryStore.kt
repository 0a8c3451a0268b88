package com.evlavio.ravand.fitness

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps one walking snapshot per account scope token, route points included, so a session can be
 * restored (paused) after the app or the account comes back.
 */
class WalkingTrackingRecoveryStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS,
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun save(scopeToken: String, snapshot: WalkingRuntimeSnapshot) {
        // The same keys Dart gets; JSONObject wraps the nested points and nulls.
        prefs.edit().putString(key(scopeToken), JSONObject(snapshot.toMap()).toString()).apply()
    }

    @Synchronized
    fun load(scopeToken: String): WalkingRuntimeSnapshot? {
        val raw = prefs.getString(key(scopeToken), null) ?: return null
        // Unreadable data counts as nothing stored; the next save replaces it.
        return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
    }

    @Synchronized
    fun clear(scopeToken: String) {
        prefs.edit().remove(key(scopeToken)).apply()
    }

    private fun key(scopeToken: String): String = "$KEY_SNAPSHOT_PREFIX$scopeToken"

    private fun fromJson(json: JSONObject): WalkingRuntimeSnapshot {
        val array = json.optJSONArray("points") ?: JSONArray()
        val points = (0 until array.length()).map { index ->
            val point = array.getJSONObject(index)
            WalkingRoutePoint(
                latitude = point.getDouble("latitude"),
                longitude = point.getDouble("longitude"),
                accuracyMeters = point.getDouble("accuracyMeters").toFloat(),
                altitudeMeters = point.optDoubleOrNull("altitudeMeters"),
                speedMetersPerSecond = point.optDoubleOrNull("speedMetersPerSecond")?.toFloat(),
                recordedAtMillis = point.getLong("recordedAtMillis"),
            )
        }
        return WalkingRuntimeSnapshot(
            sessionId = if (json.isNull("sessionId")) null else json.getString("sessionId"),
            status = WalkingRuntimeStatus.valueOf(json.getString("status").uppercase()),
            startedAtMillis = if (json.isNull("startedAtMillis")) null else json.getLong("startedAtMillis"),
            activeDurationMillis = json.optLong("activeDurationMillis", 0L),
            distanceMeters = json.optDouble("distanceMeters", 0.0),
            points = points,
            updatedAtMillis = json.optLong("updatedAtMillis", 0L),
            stepBaselineDayMillis = if (json.isNull("stepBaselineDayMillis")) null else json.getLong("stepBaselineDayMillis"),
            stepBaselineDailySteps = if (json.isNull("stepBaselineDailySteps")) null else json.getInt("stepBaselineDailySteps"),
            recovered = json.optBoolean("recovered", false),
        )
    }

    private fun JSONObject.optDoubleOrNull(name: String): Double? =
        if (isNull(name)) null else getDouble(name)

    private companion object {
        const val PREFS = "ravand_walking_recovery_v1"
        const val KEY_SNAPSHOT_PREFIX = "snapshot::"
    }
}
