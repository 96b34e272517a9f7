/*
 * Callback that restarts the flow through retryWithNewSession when invoked.
 */
package org.fensatra.sdk

internal class RetryAfterTimeoutAction(private val activity: ScanActivity) : () -> Unit {
	override fun invoke() {
		activity.retryWithNewSession()
	}
}
