/*
 * While the activity is alive, shows the title and message in the processing view, with a dismiss
 * action carrying the success result.
 */
package org.fensatra.sdk

import org.fensatra.sdk.internal.SuccessResult

internal class ProcessingStartAction(
	private val activity: ScanActivity,
	private val title: String,
	private val message: String,
	private val successResult: SuccessResult,
) : () -> Unit {
	override fun invoke() {
		if (!activity.isFinishing && !activity.isDestroyed) {
			activity.isPlayingFinishAnimation = false
			// Nothing is shown when processingView is null.
			activity.processingView?.showResult(
				title,
				message,
				ProcessingDismissAction(activity, successResult)
			)
		}
	}
}
