/*
 * Suspending step whose only work is hiding the activity's loading dialog.
 */
package org.fensatra.sdk

internal class HideLoadingAfterCaptureCoroutine(private val activity: ScanActivity) {
	suspend fun run() {
		activity.hideLoadingDialog()
	}
}
