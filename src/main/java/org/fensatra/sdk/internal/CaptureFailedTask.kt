/*
 * Shows the error sheet for a failed capture after closing open dialogs, and does nothing once the
 * activity is finishing or destroyed.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class CaptureFailedTask(
    private val activity: ScanActivity,
    private val sdkError: SdkError
) {
    fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.dismissDialogsOnUi()
        activity.showErrorSheetFor(
            sdkError,
            afterDismiss = ErrorSheetDismissAction(activity)
        )
    }
}
