package org.fensatra.sdk.internal

import androidx.camera.core.CameraState
import org.fensatra.sdk.CameraPreviewHelper

internal class CameraStateListener(private val helper: CameraPreviewHelper) : Function1<CameraState, Unit> {
    override fun invoke(state: CameraState) {
        // Only a state type whose switch-map entry is 1 resets the preview, with both flags false.
        if (CameraStateSwitchMap.switchMap[state.type.ordinal] == 1) {
            CameraPreviewHelper.updatePreviewState(helper, PreviewOptions(isFrameAvailable = false, isBlackOverlayEnabled = false))
        }
    }
}
