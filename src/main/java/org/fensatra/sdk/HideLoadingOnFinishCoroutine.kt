/*
 * Suspending step that does nothing except hide the activity's loading dialog.
 */
package org.fensatra.sdk

internal class HideLoadingOnFinishCoroutine(private val activity: ScanActivity) {
	suspend fun run() {
		activity.hideLoadingDialog()
	}
}
