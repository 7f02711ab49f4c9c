/*
 * Holds one snapshot of the whole UI. It records the screen shown, the signed-in session, loaded
 * targets and history, the current selections, active route and track data, and flags for loading,
 * connectivity and messages.
 */
package mx.lanrilix.training

import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget

/**
 * Every field has a default, so UiState() is a logged-out LOGIN state with empty lists, online
 * true and nothing loading. As a data class, it can be updated with copy().
 */
data class UiState(
    val restoring: Boolean = false,
    val recoveryStatus: String? = null,
    val screen: AppScreen = AppScreen.LOGIN,
    val auth: AuthSession? = null,
    val targets: List<TrainingTarget> = emptyList(),
    val history: List<TrainingSession> = emptyList(),
    val activeSession: TrainingSession? = null,
    val selectedExperience: String? = null,
    val selectedTarget: TrainingTarget? = null,
    val selectedSession: TrainingSession? = null,
    val selectedRoutePoints: List<RoutePoint> = emptyList(),
    val activeRoutePoints: List<RoutePoint> = emptyList(),
    val activeTrackPoint: TrackPoint? = null,
    val loading: Boolean = false,
    val online: Boolean = true,
    val message: String? = null,
    val embeddedError: String? = null,
    val feedbackSession: TrainingSession? = null,
    val selectedTrack: List<TrackPoint> = emptyList(),
    val sessionRoute: List<RoutePoint> = emptyList(),
)
