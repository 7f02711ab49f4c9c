/*
 * Holds one training target's route distances, elevations and goal minutes as an immutable value,
 * with defaults for sort position, difficulty and an optional maximum elevation.
 */
package mx.lanrilix.training.core

/**
 * Equality, hashing and copy() cover all eleven properties, so two targets differing only in
 * version or sortOrder are unequal.
 */
data class TrainingTarget(
    val id: String,
    val name: String,
    val experience: String,
    val distanceKm: Double,
    val elevationGainM: Double,
    val elevationLossM: Double,
    val targetMinutes: Int,
    val version: Int,
    val sortOrder: Int = 0,
    val difficulty: TrainingDifficulty = TrainingDifficulty.MEDIA,
    val maxElevationM: Double? = null,
)
