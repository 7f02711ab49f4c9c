@file:JvmName("FreeTrainingKt")

package mx.lanrilix.training.core

fun TrainingSession.comparisonPercent(): Int? =
    when {
        // Free sessions get a percentage only once a similarity has been recorded; other modes
        // always do.
        mode != TrainingMode.FREE || similarityPercent != null ->
            TrainingProgressCalculator.calculate(this).scorePercent
        else -> null
    }
