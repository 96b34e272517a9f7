/*
 * Ends the scan with a given result. Invoking it clears the finish-animation flag and posts a task
 * to the main handler. Half a second later, that task hides and drops the processing view and
 * exits the SDK with the result.
 */
package org.fensatra.sdk

internal class ProcessingFinishAction(
	private val activity: ScanActivity,
	private val result: VeryResult,
) : () -> Unit {
	override fun invoke() {
		scheduleFinish()
	}

	fun scheduleFinish() {
		if (!activity.isFinishing && !activity.isDestroyed) {
			activity.isPlayingFinishAnimation = false
			activity.mainHandler.postDelayed(
				{ finishWithResult(activity, result) },
				500L
			)
		}
	}

	companion object {
		fun finishWithResult(activity: ScanActivity, result: VeryResult) {
			// Checked again because the activity may begin finishing during the 500 ms delay.
			if (!activity.isFinishing && !activity.isDestroyed) {
				activity.processingView?.hide()
				activity.processingView = null
				SdkExitHandler.exit(activity, result)
			}
		}
	}
}
