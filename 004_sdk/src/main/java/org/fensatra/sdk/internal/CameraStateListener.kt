/*
 * Reacts to CameraX state changes: whenever the camera reports OPEN, it hands the preview helper
 * an adjustment state with both flags false.
 */
package org.fensatra.sdk.internal

import androidx.camera.core.CameraState
import org.fensatra.sdk.CameraPreviewHelper

internal class CameraStateListener(private val helper: CameraPreviewHelper) : (CameraState) -> Unit {
    override fun invoke(state: CameraState) {
        if (state.type == CameraState.Type.OPEN) {
            helper.handleCaptureResult(CameraAdjustmentState(false, false))
        }
    }
}
