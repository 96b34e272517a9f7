package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.EmailVerifyActivity

/** Close click handler: finishes the activity. */
internal class EmailVerifyCloseListener(private val activity: EmailVerifyActivity) : (View) -> Unit {
    /**
     * Closing does nothing beyond finishing this activity.
     */
    override fun invoke(view: View) {
        activity.finish()
    }
}
