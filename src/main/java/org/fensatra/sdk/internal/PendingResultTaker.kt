package org.fensatra.sdk.internal

import org.fensatra.sdk.CameraPreviewHelper
import org.fensatra.sdk.ScanActivity

/**
 * Takes the pending scan result from the activity's camera helper, clearing it.
 */
internal class PendingResultTaker(private val activity: ScanActivity) : () -> ScanFrameResult? {
    /**
     * getAndSet(null) hands out each result once. This returns null when there is no helper or
     * nothing pending.
     */
    override fun invoke(): ScanFrameResult? =
        (activity.cameraHelper as CameraPreviewHelper?)?.pendingScanResult?.getAndSet(null)
}
