@file:JvmName("AppDistributionKt")

package mx.lanrilix.training.data

import java.net.URL

/**
 * Accepts only parseable https URLs with a non-empty host and no embedded user info; parse errors
 * yield false.
 */
fun secureDownloadUrl(value: String) = runCatching { val u = URL(value); u.protocol == "https" && u.host.isNotBlank() && u.userInfo == null }.getOrDefault(false)
