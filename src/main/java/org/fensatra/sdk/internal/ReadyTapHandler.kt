package org.fensatra.sdk.internal

import android.view.View

/**
 * Ready button click forwards to the host's onReadyTapped callback.
 */
internal class ReadyTapHandler(private val host: WorkThroughView) : (View) -> Unit {
    override fun invoke(view: View) {
        // Does nothing when onReadyTapped is unset. The tapped view is ignored.
        host.onReadyTapped?.invoke()
    }
}
