/*
 * Sends an email verification code and then opens the code-entry screen. If the activity has no
 * session, it creates and stores one first. After each suspending network call, the function stops
 * if the activity is finishing or destroyed. On failure it hides the loading indicator, logs, and
 * shows a mapped error sheet. On success it marks the email's cooldown and starts the verify
 * screen for a result.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.AuthActivity
import org.fensatra.sdk.EmailVerifyActivity

internal suspend fun launchEmailVerification(activity: AuthActivity, email: String) {
    // Recreate the session if none is stored
    var session = activity.getSession()
    if (session == null) {
        Logger.warn("SampleSDK-AuthActivity", "sendCodeAndLaunchVerify: session is null, recreating session")
        val config = activity.config
        val sessionResult = SessionApi.createSession(config?.sdkKey ?: "",
            config?.userId, config?.clientReferenceId)
        if (activity.isDestroyed || activity.isFinishing) return
        // The run block returns from the whole function, so a null session never reaches the code
        // below.
        session = sessionResult.data ?: run {
            // The loading indicator is cleared before the error sheet appears.
            activity.hideLoading()
            val err = sessionResult.error
            Logger.error("SampleSDK-AuthActivity", "createSession failed: ${err?.message}")
            val mappedError = ErrorFactory.buildErrorFromCode(activity, err?.code ?: 0, err?.message ?: "Failed to create session", err?.requestIdSuffix)
            activity.showErrorSheet(mappedError)
            return
        }
        activity.setSession(session)
    }

    // Send email code
    val sdkKey = activity.config?.sdkKey ?: ""
    val sendResult = SessionApi.sendEmailCode(sdkKey, session.sessionId, email)
    if (activity.isDestroyed || activity.isFinishing) return
    activity.hideLoading()
    // Null data counts as failure, the same as false.
    if (sendResult.data != true) {
        val err = sendResult.error
        Logger.error("SampleSDK-AuthActivity", "sendEmailCode failed: ${err?.message}")
        val mappedError = ErrorFactory.buildErrorFromCode(activity, err?.code ?: 0, err?.message ?: "Failed to send verification code", err?.requestIdSuffix)
        activity.showErrorSheet(mappedError)
        return
    }

    // Mark code as sent for cooldown tracking
    ResendCooldown.markCodeSent(email)

    // A missing config ends the flow quietly, and the loading indicator is already hidden at this
    // point.
    val config = activity.config ?: return
    @Suppress("DEPRECATION")
    activity.startActivityForResult(
        EmailVerifyActivity.createIntent(activity, config, email, session.sessionId),
        1003
    )
}
