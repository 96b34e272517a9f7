package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity
import org.fensatra.sdk.VeryResult

/**
 * Removes the status overlay and forwards the final [VeryResult] to
 * [SdkExitHandler.finish]. Guards against `isFinishing` / `isDestroyed` so a
 * late callback doesn't poke a dead activity.
 */
internal class FinishScanLambda(
    private val activity: ScanActivity,
    private val result: VeryResult
) {

    /** Dismisses the overlay (if the activity is alive) and routes the result through [SdkExitHandler]. */
    fun run() {
        // On a finishing or destroyed activity nothing runs, including SdkExitHandler.finish, so
        // the result is dropped.
        if (!activity.isFinishing && !activity.isDestroyed) {
            ScanActivity.scheduleOverlayRemoval(activity)
            activity.getStatusOverlay()?.dismiss()
            activity.setStatusOverlay(null)
            SdkExitHandler.finish(activity, result)
        }
    }
}
