/*
 * Click handler that closes a popup and then opens the support URL through the scan activity.
 */
package org.fensatra.sdk.internal

import android.view.View
import android.widget.PopupWindow
import org.fensatra.sdk.ScanActivity

internal class PopupDismissAction(private val popupWindow: PopupWindow, private val activity: ScanActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        // The popup is dismissed before the support URL is opened.
        popupWindow.dismiss()
        ScanActivity.openSupportUrl(activity)
    }
}
