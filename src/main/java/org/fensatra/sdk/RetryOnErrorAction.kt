/*
 * Invoking this callback makes the activity call retryWithNewSession.
 */
package org.fensatra.sdk

internal class RetryOnErrorAction(private val activity: ScanActivity) : () -> Unit {
	override fun invoke() {
		activity.retryWithNewSession()
	}
}
