/*
 * Names the three measured goal axes: distance, ascent and descent.
 */
package mx.lanrilix.training.core

enum class TrainingDimension { DISTANCE, ASCENT, DESCENT }
