package org.fensatra.sdk.internal

import kotlinx.coroutines.CoroutineScope
import org.fensatra.sdk.ScanActivity

/**
 * Coroutine body run for [ScanActivity]; does nothing once the activity is finishing or destroyed.
 */
internal class ScanActivityTask(private val activity: ScanActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (activity.isFinishing || activity.isDestroyed) return
        ScanActivity.scheduleOverlayRemoval(activity)
        // Overlay removal is always scheduled; the close sheet is shown only if the activity is
        // not already closing.
        if (!ScanActivity.isClosing(activity)) {
            ScanActivity.showCloseSheet(activity)
        }
    }
}
