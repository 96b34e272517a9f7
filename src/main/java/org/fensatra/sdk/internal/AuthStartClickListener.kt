/*
 * Logs each click, then asks AuthActivity to start verification for the activity this listener
 * holds.
 */
package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.AuthActivity

/** Start-verification click handler. */
internal class AuthStartClickListener(private val activity: AuthActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        Logger.info("VerySDK-AuthActivity", "very sdk: Start verification click")
        AuthActivity.startVerification(activity)
    }
}
