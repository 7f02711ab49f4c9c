package mx.lanrilix.training.data

import android.content.Context
import mx.lanrilix.training.core.AuthSession
import org.json.JSONObject

/**
 * Keeps the signed-in AuthSession across restarts, in this app's private storage, which the
 * backup rules leave out. The owner (user and server of the last session saved) outlives clear(),
 * so the next sign-in can tell whether the previous account's local data must go.
 */
class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("training_session", Context.MODE_PRIVATE)

    /** Null when nobody is signed in or the stored session cannot be read. */
    fun load(): AuthSession? = runCatching {
        val json = JSONObject(preferences.getString("session", null) ?: return null)
        AuthSession(
            userId = json.getString("userId"),
            userName = json.getString("userName"),
            userLabel = json.getString("userLabel"),
            token = json.getString("token"),
            apiUrl = json.getString("apiUrl"),
            activationStatus = json.getString("activationStatus"),
            expiresAt = json.optString("expiresAt").takeUnless { json.isNull("expiresAt") },
            offlineUntil = json.optString("offlineUntil").takeUnless { json.isNull("offlineUntil") },
        )
    }.getOrNull()

    fun save(auth: AuthSession) {
        val json = JSONObject()
            .put("userId", auth.userId).put("userName", auth.userName).put("userLabel", auth.userLabel)
            .put("token", auth.token).put("apiUrl", auth.apiUrl).put("activationStatus", auth.activationStatus)
            .put("expiresAt", auth.expiresAt ?: JSONObject.NULL)
            .put("offlineUntil", auth.offlineUntil ?: JSONObject.NULL)
        preferences.edit().putString("session", json.toString())
            .putString("owner_id", auth.userId).putString("owner_api_url", auth.apiUrl).commit()
    }

    /** Signs out; the owner stays. */
    fun clear() {
        preferences.edit().remove("session").commit()
    }

    fun ownerId(): String? = preferences.getString("owner_id", null)

    fun ownerApiUrl(): String? = preferences.getString("owner_api_url", null)
}
