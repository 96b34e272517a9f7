/*
 * Stateless helpers that turn flags into nullable 0/1 values and average or threshold scores.
 */
package org.fensatra.sdk.internal

internal object ScoreUtils {

    fun toNullableFlag(isNull: Boolean, exists: Boolean, value: Boolean): Int? = when {
        isNull -> null
        // An absent value counts as 1, the same as true.
        !exists -> 1
        value -> 1
        else -> 0
    }

    fun averageScore(scores: ArrayList<Double>): Double? {
        if (scores.isEmpty()) return null
        return scores.sum() / scores.size
    }

    fun isPassingScore(score: Double?): Boolean {
        if (score == null) return false
        return score >= 40.0
    }
}
