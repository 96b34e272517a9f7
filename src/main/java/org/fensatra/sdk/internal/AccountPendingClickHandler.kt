package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.AccountPendingActivity

/**
 * Click handler that forwards the click to [AccountPendingActivity].
 */
internal class AccountPendingClickHandler(private val activity: AccountPendingActivity) : (View) -> Unit {
    /**
     * Lets AccountPendingActivity.dismiss serve as a view click listener. The view is ignored.
     */
    override fun invoke(view: View) {
        AccountPendingActivity.dismiss(activity)
    }
}
