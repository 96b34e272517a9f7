package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

/** Coroutine body: dismisses the scan activity's dialogs. */
internal fun runScanActivityLaunch(activity: ScanActivity) {
    // Dialog dismissal is this whole step; it starts no other work.
    ScanActivity.dismissDialogsOnUi(activity)
}
