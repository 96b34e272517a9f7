/*
 * Averages scores, giving null for an empty list. An average of 40.0 or more passes. Status is
 * null if skipped, 1 unless pending, else 1 if passed and 0 if not.
 */
package org.fensatra.sdk.internal

object ScoreUtils {
    fun averageScore(scores: ArrayList<Double>): Double? =
        if (scores.isEmpty()) null else scores.sum() / scores.size

    fun isPassingScore(avg: Double?): Boolean =
        avg != null && avg >= 40.0

    fun resolveStatus(skipped: Boolean, pending: Boolean, passed: Boolean): Int? =
        when {
            skipped -> null
            !pending -> 1
            else -> if (passed) 1 else 0
        }
}
