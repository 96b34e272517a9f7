package org.fensatra.sdk.internal

import androidx.camera.core.CameraState
import org.fensatra.sdk.CameraPreviewHelper

internal class CameraStateListener(private val helper: CameraPreviewHelper) : Function1<CameraState, Unit> {
    override fun invoke(state: CameraState) {
        // Only OPEN resets the preview, with both flags false. Other state types are ignored.
        if (state.type == CameraState.Type.OPEN) {
            CameraPreviewHelper.updatePreviewState(helper, PreviewOptions(isFrameAvailable = false, isBlackOverlayEnabled = false))
        }
    }
}
