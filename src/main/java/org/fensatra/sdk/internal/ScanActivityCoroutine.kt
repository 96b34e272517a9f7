/*
 * Suspending wrapper that passes the activity and session to ScanActivity.runSession.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal suspend fun runScanSession(activity: ScanActivity, session: ScanSession) {
    ScanActivity.runSession(activity, session)
}
