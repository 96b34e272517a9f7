/*
 * Shows an error sheet for a scan result, whose action is a ScanActivityRestartAction for the same
 * activity.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class ScanFinishTask(private val activity: ScanActivity, private val result: ScanOptions) {
    fun run() {
        // Skips all UI work if the activity is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.dismissDialogs()
        // The result must be a RetryNewSession, or this cast throws ClassCastException.
        val error = result as RetryNewSession
        activity.showErrorSheet(
            error = error.error,
            bodyOverride = error.bodyOverride,
            onAction = ScanActivityRestartAction(activity),
        )
    }
}
