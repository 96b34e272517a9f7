/*
 * Runs the owner's one-shot end callback when an animation ends; start, cancel and repeat do
 * nothing.
 */
package org.fensatra.sdk.internal

import android.animation.Animator

internal class AnimationEndListener(private val owner: AnimatedCheckView) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
        val cb = owner.endCallback
        // Cleared before invoking, so a callback that sets a new one keeps it.
        owner.endCallback = null
        cb?.invoke()
    }
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
