/*
 * While the activity is alive, hides the loading dialog, and also hides the processing view unless
 * the finish animation is playing.
 */
package org.fensatra.sdk

internal class FinishUiCoroutine(private val activity: ScanActivity) {
	suspend fun run() {
		if (!activity.isFinishing && !activity.isDestroyed) {
			activity.hideLoadingDialog()
			if (!activity.isPlayingFinishAnimation) {
				activity.hideProcessingView()
			}
		}
	}
}
