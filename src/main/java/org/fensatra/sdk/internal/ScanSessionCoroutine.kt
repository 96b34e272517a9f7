/*
 * Creates a new session for a ScanActivity through the registered delegate, then runs
 * FinishScanCoroutine on Main. On success it stores the session and starts the capture loop. On
 * error it shows the error, and finishes the activity once failures reach the retry limit.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.fensatra.sdk.ScanActivity

class ScanSessionCoroutine(
    private val activity: ScanActivity,
) {

    suspend fun run() {
        val sdkKey = activity.config?.sdkKey ?: ""
        val userId = activity.config?.userId

        // The delegate must be a VerificationHandlerImpl, and getDelegate throws if none is
        // registered.
        val result = (ScanSubmitDelegateHolder.getDelegate() as VerificationHandlerImpl).createSession(sdkKey, userId)

        withContext(Dispatchers.Main) { FinishScanCoroutine(activity).invoke() }

        when (result) {
            is ErrResult -> {
                val failures = ScanActivity.sessionFailureCount(activity)
                val maxRetries = ScanActivity.maxSessionRetries(activity)
                // With a limit of 3, counts 0 to 2 only show the error, and 3 or more ends the
                // activity.
                if (failures < maxRetries) {
                    withContext(Dispatchers.Main) { activity.showError(result.error) }
                } else {
                    Logger.error("VerySDK-ScanActivity", "Session creation failed $failures times; aborting to prevent infinite retry loop")
                    withContext(Dispatchers.Main) { activity.showErrorAndFinish(result.error) }
                }
            }
            is SessionResult -> {
                val session = result.session
                // A success resets the failure count before the session is stored.
                ScanActivity.setFailureCount(activity, 0)
                ScanActivity.setSession(activity, session)
                Logger.info("VerySDK-ScanActivity", "Session recreated: id=${session.sessionId}, flow=${session.flow}")
                ScanActivity.runCaptureLoop(activity, session)
            }
            else -> { }
        }
    }
}
