package org.fensatra.sdk.internal

import android.animation.Animator

internal class AnimationEndListener(private val owner: AnimatedCheckView) : Animator.AnimatorListener {
    override fun onAnimationStart(a: Animator) {}
    override fun onAnimationEnd(a: Animator) {
        val cb = owner.endCallback
        // Cleared before invoking, so a callback runs once even if it starts another animation.
        owner.endCallback = null
        cb?.invoke()
    }
    override fun onAnimationCancel(a: Animator) {}
    override fun onAnimationRepeat(a: Animator) {}
}
