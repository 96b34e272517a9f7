/*
 * Suspending step that only calls hideLoadingDialog on the given activity.
 */
package org.fensatra.sdk

internal class HideLoadingOnStartCoroutine(private val activity: ScanActivity) {
	suspend fun run() {
		activity.hideLoadingDialog()
	}
}
