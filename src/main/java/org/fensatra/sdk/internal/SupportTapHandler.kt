package org.fensatra.sdk.internal

import android.view.View

/**
 * Support button click forwards to the host's onSupport callback.
 */
internal class SupportTapHandler(private val host: BottomSheetView) :
    (View) -> Unit {
    override fun invoke(view: View) {
        // Does nothing when the host has no onSupport callback set.
        host.onSupport?.invoke()
    }
}
