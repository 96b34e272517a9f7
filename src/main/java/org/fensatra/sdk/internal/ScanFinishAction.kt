package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

/**
 * Action that finishes the scan on [ScanActivity].
 */
internal class ScanFinishAction(private val activity: ScanActivity) : () -> Unit {
    /**
     * Each invocation calls finishScan again. This action keeps no state of its own.
     */
    override fun invoke() {
        activity.finishScan()
    }
}
