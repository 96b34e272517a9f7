/*
 * Suspend callable that schedules overlay removal on the given scan activity.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class ScanStartLambda(private val activity: ScanActivity) {
    suspend operator fun invoke() {
        activity.scheduleOverlayRemoval()
    }
}
