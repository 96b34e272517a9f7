/*
 * When invoked, prepares and starts the session's scan, reporting to ScanActivityCallback, unless
 * the activity is finishing or destroyed.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

class ScanActivityStartCoroutine(private val activity: ScanActivity, private val session: ScanSession) : () -> Unit {
    override fun invoke() {
        if (!activity.isFinishing && !activity.isDestroyed) {
            ScanActivity.prepareScan(activity)
            ScanActivity.startScan(activity, session, onComplete = ScanActivityCallback(activity))
        }
    }
}
