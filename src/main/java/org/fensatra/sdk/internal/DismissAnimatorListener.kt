package org.fensatra.sdk.internal

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup

/**
 * Listener that drives the onAction(DISMISSED) callback + the parent
 * container's removeView() cleanup after the animation completes.
 */
internal class DismissAnimatorListener(private val host: BottomSheetView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // The callback runs before removal, while host is still attached. A parentless host skips
        // removal.
        host.onAction?.invoke(DialogDismissReason.DISMISSED)
        (host.parent as? ViewGroup)?.removeView(host)
    }
}
