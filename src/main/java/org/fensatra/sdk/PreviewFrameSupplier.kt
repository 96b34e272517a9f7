/*
 * Gives the latest preview frame, or null when no camera preview helper is set.
 */
package org.fensatra.sdk

internal class PreviewFrameSupplier(private val activity: ScanActivity) : () -> FrameData? {
	override fun invoke(): FrameData? {
		return activity.cameraPreviewHelper?.takeLatestFrame()
	}
}
