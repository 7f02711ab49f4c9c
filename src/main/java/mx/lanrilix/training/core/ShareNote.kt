/*
 * Flattens tabs and line breaks into single spaces and caps a note at MAX_LENGTH code points.
 */
package mx.lanrilix.training.core

object ShareNote {
    const val MAX_LENGTH = 65

    fun normalize(value: String): String {
        val compact = value.replace(Regex("[\\r\\n\\t]+"), " ")
        if (compact.codePointCount(0, compact.length) <= MAX_LENGTH) return compact
        // Cuts by code points, so a surrogate pair is never split.
        return compact.substring(0, compact.offsetByCodePoints(0, MAX_LENGTH))
    }

    fun length(value: String): Int = value.codePointCount(0, value.length)
}
