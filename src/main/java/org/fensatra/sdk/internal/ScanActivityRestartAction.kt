/*
 * An action that starts a ScanActivity session for the activity it holds.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

internal class ScanActivityRestartAction(private val activity: ScanActivity) : () -> Unit {
    override fun invoke() {
        ScanActivity.startSession(activity)
    }
}
