package org.fensatra.sdk.internal

import android.app.Activity
import android.content.Intent
import android.view.View
import org.fensatra.sdk.EmailInputActivity

class EmailSubmitClickListener(private val activity: EmailInputActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        val emailInput = EmailInputActivity.getEmailInput(activity)
        // A missing input view is treated the same as an empty entry.
        val email = emailInput?.text?.toString()?.trim() ?: ""
        if (email.isEmpty()) {
            Logger.logWarning("VerySDK-EmailInput", "Email is empty")
            return
        }
        // While a code sent to this address is cooling down, the activity stays open with no
        // result set.
        if (ResendCooldown.getRemainingCooldownSeconds(email) > 0) {
            return
        }
        val result = Intent()
        result.putExtra("email", email)
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }
}
