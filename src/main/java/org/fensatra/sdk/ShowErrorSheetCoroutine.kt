package org.fensatra.sdk

import app.error.SdkError

internal class ShowErrorSheetCoroutine(
	private val activity: ScanActivity,
	private val error: SdkError,
) {
	/**
	 * Retrying from the sheet starts a fresh session through retryWithNewSession.
	 */
	suspend fun run() {
		// The second parameter keeps its default value
		activity.showErrorBottomSheet(
			error,
			onRetry = RetryFromErrorSheetAction(activity)
		)
	}
}
