/*
 * Callback that calls retryWithNewSession on the activity each time.
 */
package org.fensatra.sdk

internal class RetryFromErrorSheetAction(private val activity: ScanActivity) : () -> Unit {
	override fun invoke() {
		activity.retryWithNewSession()
	}
}
