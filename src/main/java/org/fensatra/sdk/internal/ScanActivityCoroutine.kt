package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

/**
 * Suspending wrapper that hands the session to ScanActivity.runSession.
 */
internal suspend fun SessionEnrollRequest(here: ScanActivity, peering: ScanSession) {
    ScanActivity.runSession(here, peering)
}
