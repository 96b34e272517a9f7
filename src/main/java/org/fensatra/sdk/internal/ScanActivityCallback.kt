/*
 * Forwards each invocation to the wrapped ScanActivity's handleAction.
 */
package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

class ScanActivityCallback(private val activity: ScanActivity) : () -> Unit {
    override fun invoke() {
        activity.handleAction()
    }
}
