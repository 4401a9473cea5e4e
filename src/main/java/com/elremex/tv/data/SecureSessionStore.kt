/*
 * Stores one AuthSession as encrypted JSON under a single SharedPreferences key, using the same
 * keystore key as the pool store. load decrypts and rebuilds it, and any failure wipes the entry.
 */
package com.elremex.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class SecureSessionStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("tuno_secure_session", Context.MODE_PRIVATE)
    private val crypto = KeystoreCrypto()

    fun save(session: AuthSession) {
        val json = JSONObject()
            .put("access_token", session.accessToken)
            .put("token_expires_at", session.tokenExpiresAt)
            .put("email", session.email)
            .put("client_status", session.clientStatus)
            .put("subscription_expires_at", session.subscriptionExpiresAt)
            .put("subscription_usable", session.subscriptionUsable)
            .put("auth_mode", session.authMode)
        // commit writes synchronously, so the session is on disk when save returns.
        preferences.edit()
            .putString(KEY_SESSION, crypto.encrypt(json.toString()))
            .commit()
    }

    fun load(): AuthSession? {
        val encrypted = preferences.getString(KEY_SESSION, null) ?: return null
        return runCatching {
            val json = JSONObject(crypto.decrypt(encrypted))
            val authMode = json.getString("auth_mode")
            // Only the two known auth modes load; any other value, or a missing auth_mode, fails
            // just like a decrypt error.
            require(authMode == AUTH_MODE_GOOGLE || authMode == AUTH_MODE_EMAIL) {
                "Unsupported authentication mode"
            }
            AuthSession(
                accessToken = json.getString("access_token"),
                tokenExpiresAt = json.optNullableString("token_expires_at"),
                email = json.optString("email"),
                clientStatus = json.optString("client_status"),
                subscriptionExpiresAt = json.optNullableString("subscription_expires_at"),
                subscriptionUsable = json.optBoolean("subscription_usable", false),
                authMode = authMode
            )
        }.getOrElse {
            // Unreadable or invalid data is removed, so later loads return null at once instead of
            // failing again.
            clear()
            null
        }
    }

    fun clear() {
        preferences.edit().remove(KEY_SESSION).commit()
    }

    companion object {
        const val AUTH_MODE_GOOGLE = "google"
        const val AUTH_MODE_EMAIL = "email"
        private const val KEY_SESSION = "encrypted_session"
    }
}
