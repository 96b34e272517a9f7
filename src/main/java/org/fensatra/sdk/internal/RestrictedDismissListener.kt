package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.AccountRestrictedActivity

/** Dismiss click handler of [AccountRestrictedActivity]; the view is ignored. */
internal class RestrictedDismissListener(private val activity: AccountRestrictedActivity) :
    (View) -> Unit {
    override fun invoke(v: View) {
        AccountRestrictedActivity.dismiss(activity)
    }
}
