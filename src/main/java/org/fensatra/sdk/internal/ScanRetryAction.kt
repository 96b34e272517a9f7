/*
 * A retry action that restarts the scan session on the given ScanActivity.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class ScanRetryAction(
    private val activity: ScanActivity
) : () -> Unit {

    override fun invoke() {
        activity.startSession()
        
    }

}
