package mx.lanrilix.training.core

import java.time.Instant

data class AuthSession(
    val userId: String,
    val userName: String,
    val userLabel: String,
    val token: String,
    val apiUrl: String,
    val activationStatus: String = "active",
    val expiresAt: String? = null,
    val offlineUntil: String? = null,
) {
    /** Returns true only while the activation is active and still inside its offline grace window. */
    fun canTrain(now: Instant = Instant.now()): Boolean =
        activationStatus == "active" && runCatching {
            // A missing offline deadline or any parse failure makes training unavailable rather
            // than open-ended.
            val grace = Instant.parse(offlineUntil ?: return false) ?: return false
            // A null expiry means only the offline deadline limits training.
            grace > now && (expiresAt == null || Instant.parse(expiresAt) > now)
        }.getOrDefault(false)
}
