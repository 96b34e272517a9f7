/*
 * Plays the result animation. Once the animation ends, clears the processing flag and shows the
 * session result with a dismiss action.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity
import org.fensatra.sdk.ScanOptions

internal suspend fun showScanResult(activity: ScanActivity, sessionId: String, nonce: String, callback: ScanOptions) {
    if (!activity.isFinishing && !activity.isDestroyed) {
        // If resultView is null nothing runs, and isProcessing keeps its current value.
        activity.resultView?.playAnimation {
            // The activity is checked again because it may finish while the animation plays.
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.isProcessing = false
                activity.resultView?.showResult(sessionId, nonce, ScanDismissAction(activity, callback))
            }
        }
    }
}
