package org.fensatra.sdk

/**
 * Callback that releases the [ProcessingAnimationView] of the activity
 * and then finishes the scan.
 */
class ProcessingDismissAction(
    private val activity: ScanActivity,
    private val callback: ScanStep.Success
) : () -> Unit {
    /**
     * The view is released before its reference is cleared, so nothing later reuses a released
     * view.
     */
    override fun invoke() {
        activity.processingView?.release()
        activity.processingView = null
        SdkExitHandler.finishActivity(activity, null, null)
    }
}
