/*
 * Shows the "Almost done" status on the activity unless it is finishing or destroyed.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

class ShowAlmostDoneCoroutine(private val activity: ScanActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.isFinishing && !activity.isDestroyed) {
            ScanActivity.showStatus(activity, "Almost done")
        }
    }
}
