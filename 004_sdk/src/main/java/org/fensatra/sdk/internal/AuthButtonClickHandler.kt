package org.fensatra.sdk.internal

import android.view.View
import org.fensatra.sdk.AuthActivity

/**
 * Auth button click — dismisses the sheet in bottom-sheet style, otherwise
 * hands the activity to [AuthFlowController].
 */
internal class AuthButtonClickHandler(private val activity: AuthActivity) :
    (View) -> Unit {
    override fun invoke(view: View) {
        // Bottom-sheet style only closes the sheet. The auth flow starts only in the other style.
        if (activity.isBottomSheetStyle) {
            activity.dismissSheet()
        } else {
            AuthFlowController.start(activity)
        }
    }
}
