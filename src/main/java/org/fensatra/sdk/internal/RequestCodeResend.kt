/*
 * Asks the server to resend the email code for this session. When the result's data is true, it
 * records the send and restarts the countdown.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.EmailVerifyActivity

internal suspend fun EmailVerifyActivity.requestCodeResend() {
    Logger.log("ExampleSDK-EmailVerify", "Resending code to ${email}")
    val result = SessionApi.sendEmailCode(config?.sdkKey ?: "", sessionId, email)

    // The activity may close during the suspended call, so the UI is not touched after that.
    if (isFinishing || isDestroyed) return
    clearSubmitting()

    when {
        result.data == true -> {
            ResendCooldown.markCodeSent(email)
            restartCountdown()
        }
    }
    // The code field is cleared whatever the result was.
    codeInput?.setText("")
}
