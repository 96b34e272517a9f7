/*
 * Reads the sensor sensitivity and exposure time from each completed camera capture and hands
 * them, wrapped in an ExposureInfo, to the preview helper's setStateListener.
 */
package org.fensatra.sdk.internal

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import org.fensatra.sdk.CameraPreviewHelper

internal class ExposureCaptureCallback(private val helper: CameraPreviewHelper) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY)
        val exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
        // A result that lacks either value is skipped, so the helper only ever receives both
        // values together.
        if (iso != null && exposure != null) helper.setStateListener(ExposureInfo(exposure, iso))
    }
}
