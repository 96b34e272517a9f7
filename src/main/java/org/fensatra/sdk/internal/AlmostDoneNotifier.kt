package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

class AlmostDoneNotifier(val activity: ScanActivity) {
    /**
     * Notifies the user that the scan is almost done.
     */
    fun notifyAlmostDone() {
        // Shows no status text once the activity is finishing or destroyed.
        if (!activity.isFinishing && !activity.isDestroyed) {
            ScanActivity.showStatusText(activity, "Almost done")
        }
    }
}
