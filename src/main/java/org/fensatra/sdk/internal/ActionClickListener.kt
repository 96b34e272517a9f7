/*
 * Handles a bottom sheet button tap by reporting BUTTON_TAPPED to onAction, then dismissing the
 * sheet.
 */
package org.fensatra.sdk.internal

import android.view.View

internal class ActionClickListener(private val sheet: BottomSheetView) : (View) -> Unit {
    override fun invoke(view: View) {
        sheet.onAction?.invoke(DialogDismissReason.BUTTON_TAPPED)
        sheet.dismiss()
    }
}
