/*
 * A callable that stops scanning on the given ScanActivity by calling ScanActivity.stopScan.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class ScanActivityStopAction(private val activity: ScanActivity) : () -> Unit {
    override fun invoke() {
        ScanActivity.stopScan(activity)
    }
}
