/*
 * Distinguishes training along a route from free training.
 */
package mx.lanrilix.training.core

enum class TrainingMode { ROUTE, FREE }
