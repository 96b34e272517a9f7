/*
 * Asks the registered delegate for a session, then hides the loading indicator on the main thread.
 * On success it stores the session and starts the capture loop; on failure it shows the SDK error.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.fensatra.sdk.ScanActivity

internal suspend fun startScanSession(activity: ScanActivity) {
    // If there is no config, an empty key and a null user ID are sent.
    val result = ScanSubmitDelegateHolder.getDelegate().createSession(
        activity.config?.sdkKey ?: "",
        activity.config?.userId
    )
    withContext(Dispatchers.Main) {
        activity.hideLoading()
    }
    when (result) {
        is SessionResult -> {
            val session = result.session
            ScanActivity.storeSession(activity, session)
            Logger.info("VerySDK-ScanActivity", "Session created: id=${session.sessionId}, flow=${session.flow}")
            activity.runCaptureLoop(session)
        }
        is ErrResult -> {
            activity.showSdkError(result.error)
        }
    }
}
