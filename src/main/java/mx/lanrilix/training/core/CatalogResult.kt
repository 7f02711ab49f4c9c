/*
 * Holds a target list plus activation status, expiry and optional offline-until strings.
 */
package mx.lanrilix.training.core

data class CatalogResult(
    val targets: List<TrainingTarget>,
    val activationStatus: String,
    val expiresAt: String?,
    val offlineUntil: String? = null,
)
