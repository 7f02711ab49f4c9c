/*
 * Maps difficulty levels to API strings; fromApi matches case-insensitively and falls back to
 * MEDIA for unknown or null input.
 */
package mx.lanrilix.training.core

enum class TrainingDifficulty(val apiValue: String, val label: String) {
    MEDIA("media", "Media"),
    ALTA("alta", "Alta"),
    EXTREMA("extrema", "Extrema");

    companion object {
        fun fromApi(value: String?) = entries.firstOrNull { it.apiValue.equals(value, true) } ?: MEDIA
    }
}
