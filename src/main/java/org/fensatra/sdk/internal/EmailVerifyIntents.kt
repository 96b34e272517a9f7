/*
 * Builds the intent that opens EmailVerifyActivity from an AuthActivity, with the config, the
 * email and the session id as extras under the fixed keys "config", "email" and "session_id".
 */
package org.fensatra.sdk.internal

import android.content.Intent
import org.fensatra.sdk.AuthActivity
import org.fensatra.sdk.EmailVerifyActivity
import org.fensatra.sdk.VeryConfig

object EmailVerifyIntents {
    fun createEmailVerifyIntent(
        context: AuthActivity,
        config: VeryConfig,
        email: String,
        sessionId: String
    ): Intent {
        val intent = Intent(context, EmailVerifyActivity::class.java)
        intent.putExtra("config", config)
        intent.putExtra("email", email)
        intent.putExtra("session_id", sessionId)
        return intent
    }
}
