/*
 * Submits an email verification code through SessionApi and turns the outcome into either an OK
 * result that closes EmailVerifyActivity or an inline error message. The suspend network call runs
 * first. The activity is touched only after checking that it is neither finishing nor destroyed.
 * The submitting state is cleared on every path.
 */
package org.fensatra.sdk.internal

import android.content.Intent
import org.fensatra.sdk.EmailVerifyActivity

/**
 * One-shot job for [EmailVerifyActivity] verification submission.
 *
 * Calls [SessionApi.verifyEmail] with the entered code, and on success finishes
 * the screen with the result. On failure, maps the backend error code to a
 * localized error message and clears the submitting state.
 */
internal class SubmitCodeJob(
    private val activity: EmailVerifyActivity,
    private val code: String,
) {
    suspend fun run() {
        val sdkKey = activity.config?.sdkKey ?: ""
        val result = SessionApi.verifyEmail(
            sdkKey,
            activity.sessionId,
            activity.email,
            code,
        )
        // The activity may have closed during the network call, and then only the submitting state
        // is cleared, with no result or error shown.
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.clearSubmitting()
            val verification = result.data
            // Data that is present but not verified counts as a failure, and result.error may be
            // null in that case.
            if (verification != null && verification.verified) {
                val resultIntent = Intent()
                resultIntent.putExtra("code", code)
                resultIntent.putExtra("flow", verification.flow)
                resultIntent.putExtra("user_status", verification.userStatus)
                resultIntent.putExtra("account_status", verification.accountStatus)
                resultIntent.putExtra("session_id", activity.sessionId)
                activity.setResult(android.app.Activity.RESULT_OK, resultIntent)
                activity.finish()
            } else {
                activity.clearSubmitting()
                val err = result.error
                // Codes 2006 to 2008 map to localized strings. Any other code uses the server
                // message unless it is null or empty, and then the generic text. For example, code
                // 2007 gives the expired message, and any other code with message "" gives
                // "Verification failed.".
                val message = when (err?.code) {
                    2006 -> LanguageUtils.getLocalizedString(activity, "very_email_inline_code_invalid", "Code is incorrect.")
                    2007 -> LanguageUtils.getLocalizedString(activity, "very_email_inline_code_expired", "Code has expired. Request a new code.")
                    2008 -> LanguageUtils.getLocalizedString(activity, "very_email_inline_code_rate_limit", "Too many attempts. Please request a new code.")
                    else -> err?.message?.ifEmpty { null }
                        ?: LanguageUtils.getLocalizedString(activity, "very_email_inline_code_generic", "Verification failed.")
                }
                activity.showError(message)
            }
        } else {
            activity.clearSubmitting()
        }
    }
}
