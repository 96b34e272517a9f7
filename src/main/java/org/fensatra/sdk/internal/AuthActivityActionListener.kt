package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.AuthActivity

/** Click handler: dismisses the sheet when bottom-sheet styled, otherwise hands off to [AuthFlowController]. */
internal class AuthActivityActionListener(private val activity: AuthActivity) : (View) -> Unit {
    /**
     * Bottom-sheet layouts only dismiss the sheet; full-screen layouts route the close through
     * AuthFlowController.
     */
    override fun invoke(view: View) {
        if (AuthActivity.isBottomSheetStyle(activity)) {
            AuthActivity.dismissSheet(activity)
        } else {
            AuthFlowController.handleClose(activity)
        }
    }
}
