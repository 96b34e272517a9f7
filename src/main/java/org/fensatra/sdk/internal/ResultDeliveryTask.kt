/*
 * Hands a VeryResult to ScanResultHandler for a ScanActivity after a 500 ms delay on the
 * activity's UI handler. Before handing it over, it dismisses and clears the activity's complete
 * view.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity
import org.fensatra.sdk.VeryResult

class ResultDeliveryTask(
    private val activity: ScanActivity,
    private val result: VeryResult,
) : () -> Unit {

    public override operator fun invoke()  = deliverResultDelayed()

    private fun deliverResultDelayed() {
        // The finishing and destroyed check runs both now and again after the delay, because the
        // activity may close in between.
        if (activity.isFinishing || activity.isDestroyed) return
        ScanActivity.setFinishing(activity, false)
        ScanActivity.uiHandler(activity).postDelayed({ deliverResult(activity, result) }, 500L)
    }

    private companion object {
        private fun deliverResult(
            activity: ScanActivity,
            result: VeryResult,
        ) {
            if (activity.isFinishing || activity.isDestroyed) return
            ScanActivity.completeView(activity)?.dismiss()
            ScanActivity.setCompleteView(activity, null)
            ScanResultHandler.handleResult(activity, result)
        }
    }
}
