package org.fensatra.sdk.internal

import android.content.Context
import android.content.Intent
import org.fensatra.sdk.AccountRestrictedActivity
import org.fensatra.sdk.VeryConfig

internal object RestrictedNavigator {
    /** The restricted screen's intent; no support_url is passed, so the screen uses its own. */
    fun createIntent(context: Context, config: VeryConfig): Intent {
        val intent = Intent(context, AccountRestrictedActivity::class.java)
        intent.putExtra("config", config)
        return intent
    }
}
