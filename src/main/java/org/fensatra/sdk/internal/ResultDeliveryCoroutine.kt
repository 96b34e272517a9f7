/*
 * Closes dialogs and the scan-complete view, then finishes with the result, unless the activity is
 * already finishing or destroyed.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity
import org.fensatra.sdk.VeryResult

internal fun deliverResult(activity: ScanActivity, result: VeryResult) {
    if (activity.isFinishing || activity.isDestroyed) return

    activity.dismissDialogsOnUi()
    activity.scanCompleteView?.dismiss()
    activity.scanCompleteView = null
    AuthNavigator.finishWithResult(activity, result)
}
