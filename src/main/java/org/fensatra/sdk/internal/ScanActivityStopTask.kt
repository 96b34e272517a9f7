/*
 * Dismisses the scan activity's dialogs when run.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class ScanActivityStopTask(private val activity: ScanActivity) {
    fun run() {
        activity.dismissDialogs()
    }
}
