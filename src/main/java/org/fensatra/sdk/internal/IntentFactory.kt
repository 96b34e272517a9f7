/*
 * Builds intents that open AccountPendingActivity with the given VeryConfig under "config".
 * createIntent passes nulls, so its intent carries only "config".
 */
package org.fensatra.sdk.internal

import android.content.Context
import android.content.Intent
import org.fensatra.sdk.AccountPendingActivity
import org.fensatra.sdk.VeryConfig

object IntentFactory {
    fun createIntent(context: Context, config: VeryConfig): Intent {
        return createIntentWithExtras(context, config, null, null, null)
    }

    fun createIntentWithExtras(context: Context, config: VeryConfig, userId: String?, signedToken: String?, userStatus: String?): Intent {
        val intent = Intent(context, AccountPendingActivity::class.java)
        intent.putExtra("config", config)
        // Each optional extra is added only when non-null, so a reader finds a missing key rather
        // than a null value.
        if (userId != null) intent.putExtra("user_id", userId)
        if (signedToken != null) intent.putExtra("signed_token", signedToken)
        if (userStatus != null) intent.putExtra("user_status", userStatus)
        return intent
    }
}
