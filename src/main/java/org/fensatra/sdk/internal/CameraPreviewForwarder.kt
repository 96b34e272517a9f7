/*
 * Hands each finished preview session back to the activity's camera helper, which recycles the
 * session's buffer.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.CameraPreviewHelper
import org.fensatra.sdk.ScanActivity

internal class CameraPreviewForwarder(private val activity: ScanActivity) : (PreviewSession) -> Unit {
    /**
     * Returns without doing anything when the activity has no camera helper.
     */
    override fun invoke(session: PreviewSession) {
        ((activity.cameraHelper ?: return) as CameraPreviewHelper).recycleBuffer(session)
    }
}
