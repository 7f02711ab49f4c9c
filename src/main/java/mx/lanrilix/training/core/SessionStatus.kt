package mx.lanrilix.training.core

/**
 * Lifecycle of a recording; TrainingDatabase stores and queries these names. PREPARING waits for
 * the GPS calibration, PAUSED banks the active time and FINISHED is history.
 */
enum class SessionStatus { PREPARING, ACTIVE, PAUSED, FINISHED }
