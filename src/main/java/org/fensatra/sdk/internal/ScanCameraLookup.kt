package org.fensatra.sdk.internal

import org.fensatra.sdk.ScanActivity

/**
 * Returns the value currently held by [ScanActivity]'s handle.
 */
internal class ScanCameraLookup(private val activity: ScanActivity) : () -> Any? {
    /**
     * The handle is read on each invocation, so callers get its current value rather than one
     * captured at construction.
     */
    override fun invoke(): Any? = activity.palmDetectedHandle.get()
}
