/*
 * Click handler that ignores the clicked view and opens the support URL through
 * AccountRestrictedActivity.
 */
package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.AccountRestrictedActivity

internal class ContactSupportClickListener(private val activity: AccountRestrictedActivity) :
    (View) -> Unit {
    override fun invoke(v: View) {
        AccountRestrictedActivity.openSupportUrl(activity)
    }
}
