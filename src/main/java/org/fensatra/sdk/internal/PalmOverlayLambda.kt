/*
 * Resets the scan screen's overlay, hint and liveness flag, and optionally the checklist, then
 * recomputes and shows the score.
 */
package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.ScanActivity

internal suspend fun resetScanOverlay(activity: ScanActivity, post: Boolean) {
    activity.palmOverlayView.visibility = View.VISIBLE
    activity.adjustmentHintView.resetState()
    // Liveness-only mode is cleared before the score is computed, so isLivenessOnly() below reads
    // false.
    activity.setLivenessOnly(false)
    val checklist = activity.checklistView
    // When post is true the checklist keeps its progress. Otherwise it is reset to zero completed
    // sections.
    if (!post && checklist != null) {
        checklist.setCompletedSections(0)
    }
    val score = ScoreUtils.toScore(activity.isLivenessOnly(), post, activity.scoreInput)
    // A null score leaves the displayed score unchanged.
    if (score != null) {
        activity.updateScore(score.toInt())
    }
}
