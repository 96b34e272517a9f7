/*
 * Resets the helper's adjustment state to two false flags whenever it is invoked with a camera
 * state of type OPEN, ignoring all other states.
 */
package org.fensatra.sdk

import androidx.camera.core.CameraState

class CameraStateListener(
    private val helper: CameraPreviewHelper
) : ((CameraState) -> Unit) {
    override fun invoke(cameraState: CameraState) {
        if (cameraState.type == CameraState.Type.OPEN) {
            CameraPreviewHelper.onAdjustmentState(helper, CameraPreviewHelper.CameraAdjustmentState(false, false))
        }
    }
}
