/*
 * Runs as a Runnable that hands the coroutine continuation to a ContinuationResumer, set as the
 * switch-palm view's visibility listener, then starts the view's left-switch animation.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.CancellableContinuation
import org.fensatra.sdk.ScanActivity

internal class PalmViewSetupRunnable(private val activity: ScanActivity, private val continuation: CancellableContinuation<Unit>) :
    Runnable {
    override fun run() {
        // The listener is set first, so it is in place before the animation begins.
        activity.switchPalmView.setOnVisibilityChanged(ContinuationResumer(continuation))
        activity.switchPalmView.setShowSwitchLeftAnimation(true)
    }
}
