package org.fensatra.sdk.internal

import org.fensatra.sdk.CameraPreviewHelper
import org.fensatra.sdk.ScanActivity

/**
 * Hands a scan result to the activity's camera helper, if there is one.
 */
internal class ScanResultHandler(private val activity: ScanActivity) : (ScanFrameResult) -> Unit {
    /**
     * Results are dropped silently when the activity has no camera helper.
     */
    override fun invoke(result: ScanFrameResult) { (activity.cameraHelper as CameraPreviewHelper?)?.applyScanResult(result) }
}
