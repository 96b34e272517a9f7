/*
 * Function object that delegates directly to the activity's retryWithNewSession.
 */
package org.fensatra.sdk

internal class RetrySessionAction(private val activity: ScanActivity) : () -> Unit {
	override fun invoke() {
		activity.retryWithNewSession()
	}
}
