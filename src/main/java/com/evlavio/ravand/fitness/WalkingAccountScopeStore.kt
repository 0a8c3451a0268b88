/*
 * Persists the active account in private shared preferences as a hashed scope token.
 * setActiveAccount derives the token through scopeTokenFor, then stores or clears it. The
 * activeScopeToken and hasActiveAccount methods read it back. The methods that touch preferences
 * are synchronized on the instance, so reading the old token and writing the new one happen
 * together.
 */
package com.evlavio.ravand.fitness

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class WalkingAccountScopeStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS,
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun setActiveAccount(userId: String?): Boolean {
        val previous = activeScopeToken()
        val next = scopeTokenFor(userId)
        if (next == null) {
            prefs.edit().remove(KEY_ACTIVE_SCOPE).apply()
        } else {
            prefs.edit().putString(KEY_ACTIVE_SCOPE, next).apply()
        }
        // True only when the token changed: for example, null to a token on sign-in. Setting the
        // same id again returns false.
        return previous != next
    }

    @Synchronized
    fun hasActiveAccount(): Boolean = activeScopeToken() != null

    fun scopeTokenFor(userId: String?): String? {
        // Null, empty or whitespace-only ids give null, so setActiveAccount clears the stored
        // scope.
        val normalized = userId?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: return null
        return scopeFor(normalized)
    }

    @Synchronized
    fun activeScopeToken(): String? =
        prefs.getString(KEY_ACTIVE_SCOPE, null)?.takeIf { it.isNotBlank() }

    // Scope token: hex of the first 16 bytes of the SHA-256 of the user id.
    private fun scopeFor(userId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(userId.toByteArray(Charsets.UTF_8))
        return digest
            .take(16)
            .joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val PREFS = "ravand_walking_scope_v1"
        const val KEY_ACTIVE_SCOPE = "activeScope"
    }
}
