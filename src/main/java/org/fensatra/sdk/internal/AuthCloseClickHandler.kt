package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.AuthActivity
import org.fensatra.sdk.SdkExitHandler

/**
 * Close button click — dismisses the sheet in bottom-sheet style, otherwise
 * ends the flow cancelled through [SdkExitHandler].
 */
internal class AuthCloseClickHandler(private val activity: AuthActivity) :
    (View) -> Unit {
    override fun invoke(view: View) {
        // Bottom-sheet style first slides the sheet out, and its animation end cancels the flow.
        if (activity.isBottomSheetStyle) {
            activity.dismissSheet()
        } else {
            SdkExitHandler.exitCancelled(activity)
        }
    }
}
