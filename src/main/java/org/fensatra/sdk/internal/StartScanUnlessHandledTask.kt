package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

/**
 * Notifies [ScanActivity] that the scan started, then starts the scan unless
 * the activity's handle flag is set or the scan is liveness-only.
 */
internal class StartScanUnlessHandledTask(private val activity: ScanActivity) {
    suspend fun run() {
        // onScanStarted is called unconditionally and first. startScan follows only when
        // nativeHandle is false and the scan is not liveness-only.
        activity.onScanStarted()
        if (!activity.nativeHandle) {
            if (!activity.isLivenessOnly()) {
                activity.startScan()
            }
        }
    }
}
