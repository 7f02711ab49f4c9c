/*
 * Bundles an AuthSession with a list of training targets as one result.
 */
package mx.lanrilix.training.core

data class ActivationResult(val auth: AuthSession, val targets: List<TrainingTarget>)
