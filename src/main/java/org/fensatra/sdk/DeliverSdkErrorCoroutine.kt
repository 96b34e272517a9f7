/*
 * Suspending step that passes one fixed SdkError to the activity's deliverSdkError.
 */
package org.fensatra.sdk

import app.error.SdkError

internal class DeliverSdkErrorCoroutine(
	private val activity: ScanActivity,
	private val error: SdkError,
) {
	suspend fun run() {
		activity.deliverSdkError(error)
	}
}
