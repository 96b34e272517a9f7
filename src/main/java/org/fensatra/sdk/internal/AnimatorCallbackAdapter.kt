/*
 * Passes an animator's end event to a ProgressRingView's finish callback and ignores start, cancel
 * and repeat.
 */
package org.fensatra.sdk.internal

import android.animation.Animator

/** Runs the owner's finish callback once when the animation ends. */
class AnimatorCallbackAdapter(private val owner: ProgressRingView) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {}
    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationRepeat(animator: Animator) {}
    override fun onAnimationEnd(animator: Animator) {
        val callback = owner.getOnFinished()
        // The callback is read and cleared before it runs, so each callback fires only once.
        owner.clearOnFinished()
        callback?.invoke()
    }
}
