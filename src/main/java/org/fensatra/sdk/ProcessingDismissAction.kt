package org.fensatra.sdk

import org.fensatra.sdk.internal.SuccessResult

/**
 * Callback that releases the [ScanDoneView] of the activity
 * and then finishes the scan.
 */
internal class ProcessingDismissAction(
    private val activity: ScanActivity,
    private val successResult: SuccessResult
) : () -> Unit {
    /**
     * The view is released before its reference is cleared, so nothing later reuses a released
     * view.
     */
    override fun invoke() {
        activity.processingView?.hide()
        activity.processingView = null
        SdkExitHandler.exit(activity, successResult.result)
    }
}
