/*
 * Pauses scanning, stops the hint pill, and turns off the torch unless the activity is
 * liveness-only. Then it shows the given stop message.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.CameraPreviewHelper
import org.fensatra.sdk.ScanActivity

internal class ScanStopCoroutine(private val activity: ScanActivity, private val message: String) {
    fun execute() {
        activity.onScanPaused()
        activity.adjustmentHintView.stop()
        if (!activity.isLivenessOnly) {
            (activity.cameraHelper as CameraPreviewHelper?)?.disableTorch()
        }
        activity.showStopMessage(message)
    }
}
