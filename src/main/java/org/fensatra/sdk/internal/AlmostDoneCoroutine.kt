package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

/** Shows the "Almost done" status unless the activity is finishing or destroyed. */
internal fun almostDone(activity: ScanActivity) {
    // Guards against touching the views of an activity that is tearing down.
    if (!activity.isFinishing && !activity.isDestroyed) {
        ScanActivity.showStatusOverlay(activity, "Almost done")
    }
}
