/*
 * Callback that sends the activity back through retryFromEmailInput when invoked.
 */
package org.fensatra.sdk

internal class RetryEmailInputAction(private val activity: ScanActivity) : () -> Unit {
	override fun invoke() {
		activity.retryFromEmailInput()
	}
}
