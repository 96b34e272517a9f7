package org.fensatra.sdk.internal

import org.fensatra.sdk.CameraPreviewHelper
import org.fensatra.sdk.ScanActivity

/**
 * Detach-frame action function. Returns the pending frame and clears it from
 * the camera helper; null when there is no helper or no pending frame.
 */
internal class PreviewDetachAction(private val activity: ScanActivity) :
    () -> NV21FrameData? {
    override fun invoke(): NV21FrameData? {
        // Read and cleared in one call, so a second detach returns null until another frame is
        // set.
        return (activity.cameraHelper as CameraPreviewHelper?)?.pendingFrame?.getAndSet(null)
    }
}
