/*
 * When the activity is still alive, closes its dialogs, stops its executor, launches the pending
 * result's intent, then finishes with a result.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal suspend fun startActivityAction(
    activity: ScanActivity,
    result: AccountPendingResult
) {
    if (activity.isFinishing || activity.isDestroyed) return
    activity.dismissDialogsOnUi()
    activity.shutdownExecutor()
    activity.startActivity(result.buildIntent())
    activity.finishWithResult()
}
