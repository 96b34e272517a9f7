/*
 * Handles a tap on resend by requesting a new code for the activity's email, but only once its
 * resend cooldown has run out.
 */
package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.EmailVerifyActivity

internal class ResendCodeClickHandler(private val activity: EmailVerifyActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        onResendTapped(view)
    }

    private fun onResendTapped(view: View) {
        // Taps during the cooldown are ignored without any feedback.
        if (ResendCooldown.getRemainingCooldownSeconds(activity.email) <= 0) {
            Logger.debug("ExampleSDK-EmailVerify", "Resend code tapped for email: ${activity.email}")
            activity.resendCode()
        }
    }
}
